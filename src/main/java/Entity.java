import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Entity {
	public boolean active = false;
	
	public int spawnX;
	public int spawnY;
	public int posX;
	public int posY;
	public int frameWidth;
	public int frameHeight;
	
	public int mode;
	public Vector items;
	
	public int health;
	public int maxHealth;
	public int timer;
    /**
     * Collision code here uses only row 0, as x, y, width, height.
     */
    public  int[][] hitBox=new int[4][4];
	
    public int facing;
    

    
    
    public int frameCounter=0,tickCounter=0;
 
    public  byte typeId=-1;
    
    
    public final byte codeZero=0;
    public final byte codeOne=1;
    public final byte codeTwo=2;
    public final byte codeThree=3;
    public final byte codeFour=4;
    public final byte codeFive=5;
    public final byte codeSix=6;
    public final byte codeSeven=7;
    public final byte codeEight=8;
    public final byte codeNine=9;
    public final byte codeTen=10;
    public final byte codeEleven=11;
    public final byte codeTwelve=12;
    
    public final byte codeThirteen=13;
    public final byte codeFourteen=14;
    public final byte codeFifteen=15;
    
	/**
	 * spawnX and spawnY keep the start point after posX and posY later change.
	 */
	public void setPosition(int x,int y){
		spawnX=x;
		spawnY=y;
		posX=spawnX;
		posY=spawnY;
	}
	public int getPosX(){
		return posX;
	}
	public int getPosY(){
		
		return posY;
		
	}
    /**
     * Screen x is world x minus the camera: posX 300 with cameraX 240 draws at 60.
     */
    public int getOffsetX(){
	return posX-Level.cameraX;
    }
    public int getX(){ return getPosX(); }
    public int getY(){ return getPosY(); }
    public int getDrawX(){ return getOffsetX(); }
    public  void render(Graphics g){}
}
