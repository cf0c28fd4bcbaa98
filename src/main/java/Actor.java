import javax.microedition.lcdui.Graphics;

/**
 * A short-lived game object whose sprite sheet, movement, collision, damage and drawn image all
 * switch on kind.
 */
public class Actor extends Entity{
    public  byte kind=-1;
	
    public AnimatedSprite animation;
    public static String[] spriteNames={"hero","foeman2","effect","boss1","boss2","boss3"};
    
    public byte heroSpeed=10; 
    public byte foemanSpeed=8;
    public byte boss1Speed=12;
    public byte boss2Speed=8; 
    public byte boss3Speed=14;
    public byte specialSpeed=20;
    
    

    public int animId=-1;
    public int targetIndex=-1;
    
    public int offsetX=0;	    


   /**
    * kind must match one of the cases below; any other value leaves animation null, and update
    * dereferences it.
    */
   public Actor(int x,int y,byte actName,int dir)
    {
	mode=2;
    	kind=actName;
    	active=true;
		String loadingFile="";
    	posX=x;
		// offsetX comes from the argument x before case 1 moves posX, so it is the screen column
		// that kinds 10 to 20 are pinned to.
		offsetX=posX-Level.cameraX;
    	posY=y;
    	// kind selects the sprite sheet and the starting animation
    	switch(kind)
    	{
    	case 1:
			loadingFile=spriteNames[0];
    		animation=new AnimatedSprite(loadingFile);
			// Kind 1 ignores x and y and starts at the player hit box: its left edge, or its right
			// edge (x plus width) when blocked.
			if(GameCanvas.player.isFacingRight())
    		 posX=GameCanvas.player.hitBox[0][0]+GameCanvas.player.hitBox[0][2];
    		else
    		posX=GameCanvas.player.hitBox[0][0];
    		posY=GameCanvas.player.posY;
    		facing=dir;
            animId=32;
            setAnimation(animId);
    		break;
    	case 2:
    	loadingFile=spriteNames[1];
    		animation=new AnimatedSprite(loadingFile);
    		facing=dir;
    		animId=15;
    		setAnimation(animId);
    	break; 	
    	case 3:
        	loadingFile=spriteNames[4];
        	animation=new AnimatedSprite(loadingFile);
        	facing=dir;
        	animId=15;
        	setAnimation(animId);
    	break;
    	case 4:
    		loadingFile=spriteNames[3];
    		animation=new AnimatedSprite(loadingFile);
    		facing=dir;
    		animId=15;
    		setAnimation(animId);
    	break;
    	
    	case 5:
    		loadingFile=spriteNames[3];
    		animation=new AnimatedSprite(loadingFile);
    		facing=dir;
    		animId=17;
    		setAnimation(animId);
    	break;

        case 6:
            	loadingFile=spriteNames[5];
            	animation=new AnimatedSprite(loadingFile);
            	facing=dir;
            	animId=15;
            	setAnimation(animId);
        break;
        case 7:
            	loadingFile=spriteNames[5];
            	animation=new AnimatedSprite(loadingFile);
            	facing=dir;
            	animId=19;
            	setAnimation(animId);
         break;
        case 8:
            	loadingFile=spriteNames[5];
            	animation=new AnimatedSprite(loadingFile);
            	facing=dir;
            	animId=17;
            	setAnimation(animId);           
        break;

    	case 9:
    		loadingFile=spriteNames[2];
    		animation=new AnimatedSprite(loadingFile);
    		posX=x;
    		posY=y;
    		facing=dir;
    		animId=0;
    		setAnimation(animId);
    	break;
        // Kinds 10 and up ignore dir and always face 0.
        case 10:
        	loadingFile=spriteNames[2];
        	animation=new AnimatedSprite(loadingFile);
        	facing=0;
        	animId=1;
           	setAnimation(animId);
        break;
	
        case 11:
        	loadingFile=spriteNames[2];
        	animation=new AnimatedSprite(loadingFile);
        		facing=0;
        		animId=2;
        		setAnimation(animId);
        break;
        case 12:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            						facing=0;
            						animId=3;
            						setAnimation(animId);
            break;
        case 13:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            						facing=0;
            						animId=4;
            						setAnimation(animId);
            break;
        case 14:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=5;
            	setAnimation(animId);
        break;
        case 15:
			loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=6;
            	setAnimation(animId);

        break;
        case 16:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=7;
            	setAnimation(animId);

          break;
        case 17:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=8;
            	setAnimation(animId);

          break;
        case 18:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=9;
            	setAnimation(animId);

          break;
        case 19:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=10;
            	setAnimation(animId);

          break;
        case 20:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=11;
            	setAnimation(animId);

          break;  
        case 23:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=12;
            	setAnimation(animId);

        break;  
        case 24:
            	loadingFile=spriteNames[2];
            	animation=new AnimatedSprite(loadingFile);
            	facing=0;
            	animId=13;
            	setAnimation(animId);

        break;                   
        default:
        break;
    	}
 
    }
	public void update()
	{
		switch(kind)
		{
		case 1:
				// Sequence 32 is the flying phase; impact switches to 33, so hits are applied only
				// in the update where the impact happens.
				if(animation.sequence==32)
				{
					
					if(facing==0)
						posX+=heroSpeed;
					else if(facing==1)
						posX-=heroSpeed;
						 // Every way this shot ends also releases Player2.jumpLocked.
						 if(!Level.isOnScreenWide(getPosX())){
				    	active=false;
                        Player2.jumpLocked=false;
				    }
					if(checkEnemyHit())
					{
						((Enemy)GameCanvas.enemySprites.elementAt(targetIndex)).takeDamage((int)(Player2.idleTime));
						if(((Enemy)GameCanvas.enemySprites.elementAt(targetIndex)).health<=0)
						{
							// facingLeft is true when the shot is left of the enemy; a kill sets
							// action 2, a surviving hit action 9.
							if(getPosX()<((Enemy)GameCanvas.enemySprites.elementAt(targetIndex)).getPosX())
								((Enemy)GameCanvas.enemySprites.elementAt(targetIndex)).facingLeft=true;
							else
								((Enemy)GameCanvas.enemySprites.elementAt(targetIndex)).facingLeft=false;
							damageEnemy(targetIndex,(byte)2);	
												
						}
						else
						damageEnemy(targetIndex,(byte)9);
						
						// the shot stops at the enemy and plays its impact animation
						Player2.jumpLocked=false;
						setAnimation(33);
						if(Player2.currentCombo>0)
							Player2.spawnWave();

					}
					
					// The partner is tested only while GameCanvas.playerActive, with the same
					// damage and the same 2 or 9 split, through setBossAction.
					if(GameCanvas.bossActive)
					{
						if(collidesWithBoss())
					{
						GameCanvas.boss.takeDamage((int)(Player2.idleTime));
						if(GameCanvas.boss.health<=0)
						{
							// energyLimit is true when the shot is left of the partner.
							if(getPosX()<GameCanvas.boss.getPosX())
								GameCanvas.boss.facingLeft=true;
							else
								GameCanvas.boss.facingLeft=false;
							setBossAction((byte)2);	
												
						}
						else
						setBossAction((byte)9);
						
						Player2.jumpLocked=false;
						setAnimation(33);

					}
					
					}
				}
			
				   // After an impact the shot stays until the impact animation reaches its last
				   // frame.
				   if(animation.sequence==33)
					 if(animation.isLastFrame())
					 {	 active=false;
                         Player2.jumpLocked=false;
					     active=false;
					 }

		break;
		case 2:
			
				// Moving kinds step by their own speed each update; a facing other than 0 or 1
				// leaves them in place.
				if(facing==0)
					posX+=foemanSpeed;
				else if(facing==1)
					posX-=foemanSpeed;
				
				
				if(!Level.isOnScreenLoose(getPosX())){
			    	active=false;
			    }
				
				if(collidesWithPlayer())
				{
					// On a player hit the shot is removed at once, and the player is set to the
					// facing opposite the shot's.
					active=false;
					if(facing==0)
						GameCanvas.player.facing=1;
					else
						GameCanvas.player.facing=0;
					hitPlayer(Enemy.DAMAGE_SMALL);
				}
			
			break;
		case 3:
			// Kinds 3 and 8 test only a 2x2 box at the player position and are not removed on
			// contact, so hitPlayer runs on every update they overlap until the animation ends.
			if(nearPlayer())
			 {
				hitPlayer(Monster.attackCost);
			}
			  if(animation.isLastFrame())
			  active=false;
			break;
		case 4:
			if(facing==0)
				posX+=boss1Speed;
			else if(facing==1)
				posX-=boss1Speed;
			
			if(!Level.isOnScreenLoose(getPosX())){
		    	active=false;
		    }
			
			if(collidesWithPlayer())
			{
				active=false;
				if(facing==0)
					GameCanvas.player.facing=1;
				else
					GameCanvas.player.facing=0;
				hitPlayer(Monster.blockCost);
			}
			break;
		case 5:
				if(facing==0)
					posX+=boss2Speed;
				else if(facing==1)
					posX-=boss2Speed;
				
				if(!Level.isOnScreenLoose(getPosX())){
			    	active=false;
			    }
				
				if(collidesWithPlayer())
				{
					active=false;
					if(facing==0)
						GameCanvas.player.facing=1;
					else
						GameCanvas.player.facing=0;
					hitPlayer(Monster.blockCost);
				}
			break;
		case 6:
				// Kind 6 also stays active after contact, so it can call hitPlayer on consecutive
				// updates until its last frame.
				if(collidesWithPlayer())
				{
					
					if(facing==0)
						GameCanvas.player.facing=1;
					else
						GameCanvas.player.facing=0;
					hitPlayer(Monster.dashCost);
					}
			
					if(animation.isLastFrame())
						active=false;
			break;
		case 7:
			if(facing==0)
				posX+=boss3Speed;
			else if(facing==1)
				posX-=boss3Speed;
		 
	    	
			if(!Level.isOnScreenLoose(getPosX())){
		    	active=false;
		    }
			
			if(collidesWithPlayer())
			{
				active=false;
				
				if(facing==0)
					GameCanvas.player.facing=1;
				else
					GameCanvas.player.facing=0;
				
				hitPlayer(Monster.guardCost);
				}
		 
			break;

		case 8: 
			
			if(nearPlayer())
			 {
				hitPlayer(Monster.rollCost);
			}
			
			  if(animation.isLastFrame())
			  active=false;
			
			break;
			
		case 9: 
			
			if(animation.isLastFrame())
				active=false;
			
			break;
		// cases 10 to 20 stay fixed on screen while the timer runs
		case 10: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 11: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 12: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 13: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 14: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 15: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 16: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 17: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 18: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 19: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 20: 
			posX=offsetX+Level.cameraX;
			if(!Player2.timerRunning)
				active=false;
			break;
		case 23: 
			if(animation.isLastFrame())
				active=false;
			break;
		case 24: 
			if(animation.isLastFrame())
				active=false;
			break;
		default:
			break;
		}
			
			animation.advanceFrame();
			
		
	}
	/**
	 * Applies a hit from a shot to the player unless the roll avoids it.
	 */
	private void hitPlayer(byte dmg)
	{
		int tempDrop=GameUtil.randomInt(1, 10);
		
		// A roll in 1 to dropChance sets player state 17 and costs no health; any other roll
		// subtracts dmg and sets state 7. With dropChance 3 and rolls from 1 to 10, three values
		// avoid the damage.
		if(tempDrop>=1&&tempDrop<=Player2.blending)
			GameCanvas.player.setState((byte)17);
			
		else
		{
			Player2.health-=dmg;
			GameCanvas.player.setState((byte)7);
			
		}
		
	}
	public void refreshFrameSize()
	{
		// getBounds fills and returns one shared array, so each value must be read before the next
		// call.
		frameWidth=animation.getBounds(posX, posY, animId)[2];
		frameHeight=animation.getBounds(posX, posY, animId)[3];	
	}
	/**
	 * The hit box is centred on posX: x is posX minus an eighth of the width, and the width is a
	 * quarter. With frameWidth 64 that gives x = posX - 8 and width 16.
	 */
	public void updateHitBox()
	{
		
		refreshFrameSize();
		switch(kind)
		{
		case 1:
			hitBox[0][0]=posX-(frameWidth>>3);
			hitBox[0][1]=posY-(frameHeight>>4);
			hitBox[0][2]=frameWidth>>2;
			hitBox[0][3]=frameHeight>>3;
		break;
		case 2:
			hitBox[0][0]=posX-(frameWidth>>3);
			hitBox[0][1]=posY-(frameHeight>>4)-5;
			hitBox[0][2]=frameWidth>>2;
			hitBox[0][3]=(frameHeight>>1)+5;
			
			break;
		case 3:
			// Kinds 3 and 8 use a narrow strip an eighth of the frame wide and 4 pixels tall
			// around posY.
			hitBox[0][0]=posX-(frameWidth>>4);
			hitBox[0][1]=posY-2;
			hitBox[0][2]=frameWidth>>3;
			 hitBox[0][3]=4;
			break;

		case 4:
			hitBox[0][0]=posX-(frameWidth>>3);
			hitBox[0][1]=posY-(frameHeight>>4)-5;
			hitBox[0][2]=frameWidth>>2;
			hitBox[0][3]=frameHeight>>2;
			
		break;
		
		case 5:
			hitBox[0][0]=posX-(frameWidth>>3);
			hitBox[0][1]=posY-(frameHeight>>4)-5;
			hitBox[0][2]=frameWidth>>2;
			hitBox[0][3]=frameHeight>>2;
			
		break;
		case 6:
			hitBox[0][0]=posX-(frameWidth>>3);
			hitBox[0][1]=posY-(frameHeight>>4)-5;
			hitBox[0][2]=frameWidth>>2;
			hitBox[0][3]=(frameHeight>>4)+10;
			
		break;
		case 7:
			hitBox[0][0]=posX-(frameWidth>>3);
			hitBox[0][1]=posY-(frameHeight>>4)-5;
			hitBox[0][2]=frameWidth>>2;
			hitBox[0][3]=(frameHeight>>4)+10;
			
		break;
		case 8:
			hitBox[0][0]=posX-(frameWidth>>4);
			hitBox[0][1]=posY-2;
			hitBox[0][2]=frameWidth>>3;
			 hitBox[0][3]=4;
			
		break;
		// Other kinds keep their previous hit box, all zeros unless set elsewhere.
		default:
		break;
		}
	

	}
    public void render(Graphics g)
	{
		switch(kind)
    	{
		case 1:
			animation.draw(GameCanvas.heroImage, g, getOffsetX(), posY,facing);
		break;
		case 2:
			animation.draw(GameCanvas.enemyImages[1] , g, getOffsetX(), posY,facing);
		break;
		case 3:
			animation.draw(GameCanvas.bossImages[1], g, getOffsetX(), posY,facing);
		break;
		
		case 4:
			animation.draw(GameCanvas.bossImages[0], g, getOffsetX(), posY,facing);
		break;
		case 5:
			animation.draw(GameCanvas.bossImages[0], g, getOffsetX(), posY,facing);
		break;

		case 6:
			animation.draw(GameCanvas.bossImages[2], g, getOffsetX(), posY,facing);
		break;
		case 7:
			animation.draw(GameCanvas.bossImages[2], g, getOffsetX(), posY,facing);
		break;
		case 8:
			animation.draw(GameCanvas.bossImages[2], g, getOffsetX(), posY,facing);
		break;  
		case 9:
			animation.draw(GameCanvas.interfaceImage, g, getOffsetX(), posY,facing);
		break;
			
    	case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
  	    case 20:
  	    case 23:
  	    case 24:
  	    animation.draw(GameCanvas.interfaceImage, g, getOffsetX(), posY,facing);
  	    
    	break;
    	default:
    	break;
    	}
		// The hit box is rebuilt only here, after drawing, so update tests collisions against the
		// box from the last draw; before the first draw it is all zeros.
		updateHitBox();
			
	}
    
    
    
    
    /**
     * Returns the first overlapping enemy in vector order and stores its index; targetIndex is
     * left unchanged when nothing is hit.
     */
    public boolean checkEnemyHit()
	{
		for(int i=0;i<GameCanvas.enemySprites.size();i++)
			{
			
			if(GameUtil.overlaps(hitBox[0][0], hitBox[0][1], hitBox[0][2], hitBox[0][3], getEnemyX(i), getEnemyY(i), getEnemyW(i), getEnemyH(i)))
			{
				// enemies in states 5 and 4 cannot be hit
				if(((Enemy)GameCanvas.enemySprites.elementAt(i)).currentAction!=5
				&&((Enemy)GameCanvas.enemySprites.elementAt(i)).currentAction!=4)
					{	targetIndex=i;
					return true;}
			}
        }
		return false;

	}
    public boolean collidesWithBoss()
    {
	if(GameUtil.overlaps(hitBox[0][0], hitBox[0][1], hitBox[0][2], hitBox[0][3], GameCanvas.boss.hitBox[0][0], GameCanvas.boss.hitBox[0][1], GameCanvas.boss.hitBox[0][2], GameCanvas.boss.hitBox[0][3]))
    {
    	// A partner with maxEnergy 5 or 4 is not hit, just as enemies with action 5 or 4 are
    	// skipped.
    	if(GameCanvas.boss.action!=5
    			&&GameCanvas.boss.action!=4)
    	return true;
    }
        return false;
    }
    public boolean collidesWithPlayer()
	{
	// Contact counts only while Player2.state is one accepted by isPlayerActive.
	if(isPlayerActive())
    if(GameUtil.overlaps(hitBox[0][0], hitBox[0][1], hitBox[0][2], hitBox[0][3], GameCanvas.player.hitBox[0][0], GameCanvas.player.hitBox[0][1], GameCanvas.player.hitBox[0][2], GameCanvas.player.hitBox[0][3]))
        return true;
	return false;
	}
    
    
    public  boolean nearPlayer()
	{
	if(isPlayerActive())
	if(GameUtil.overlaps(hitBox[0][0], hitBox[0][1], hitBox[0][2], hitBox[0][3], GameCanvas.player.getPosX()-1, GameCanvas.player.getPosY()-1, 2, 2))
			   return true;
			   
		return false;
	}
    /**
     * In any state not listed here, the player cannot be struck by these shots.
     */
    public boolean isPlayerActive()
	{
		int tempState=  Player2.state;
		if(tempState==0
		||tempState==1
		||tempState==12
		||tempState==24
		||tempState==25
		||tempState==26
		||tempState==27
		||tempState==28
			)
			return true;
			
		
		return false; 
		
	}
    /**
     * These accessors read row 0 of the enemy's hit box; index must be below enemySprites.size().
     */
    public int getEnemyX(int index){
    	return ((Enemy)GameCanvas.enemySprites.elementAt(index)).hitBox[0][0];
        
    }
    
    public int getEnemyY(int index){
    	return ((Enemy)GameCanvas.enemySprites.elementAt(index)).hitBox[0][1];
	    
    }
	public int getEnemyW(int index){
		return ((Enemy)GameCanvas.enemySprites.elementAt(index)).hitBox[0][2];
	}
	
	public int getEnemyH(int index){
		return ((Enemy)GameCanvas.enemySprites.elementAt(index)).hitBox[0][3];
		
	}


    public void damageEnemy(int enemyId, byte newState)
    {
    	((Enemy)GameCanvas.enemySprites.elementAt(enemyId)).setAction(newState);
    }
	
    
	/**
	 * Applies the new state to the partner and restarts its state handling: jump count cleared,
	 * change flagged, stateTimer set to 4.
	 */
	public void setBossAction(byte newEnergyState)
	{
		GameCanvas.boss.setAction(newEnergyState);
		
		GameCanvas.boss.phase=0;
		GameCanvas.boss.attacking=true;
		GameCanvas.boss.cooldown=4;
	}
	public void setAnimation(int animIndex)
    {
   animation.setAnimation(animIndex);
    	
    }
	
}
