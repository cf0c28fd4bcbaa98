import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite{
	
	public SpriteData frameSet;
	public int sequence;
	public int frame;
	public int frameTick;
	public int[] bounds;
	public int anchor = 0;

	
	
	public AnimatedSprite(String name){
		frameSet=SpriteLoader.load(name);
		
	}
	/**
	 * Setting the current sequence again does not restart it; only a change resets frame and tick.
	 */
	public void setAnimation(int Sequence){
		if(Sequence!=sequence){
			sequence=Sequence;
			frame = 0;
			frameTick = 0;
		}
	}
	/**
	 * A last cell with duration 0 counts as finished at once; otherwise only on its final tick,
	 * e.g. tick 2 of a duration of 3.
	 */
	public boolean isLastFrame(){
		if (frame != (frameSet.getCellCount(sequence)-1))
			return false;
		int ticks = frameSet.getCellParam(sequence, frame);
		return ticks == 0 || frameTick == ticks - 1;
	}
	public boolean isFinished(){ return isLastFrame(); }
	public boolean isDone(){ return isLastFrame(); }
	
	public void draw(Image source, Graphics g, int dx,int dy,int xAlign)
	{
	if (frameTick >= 0)
		frameSet.drawCell(source, g,sequence,frame, dx, dy, xAlign,0,0,anchor);
}

	// returns x, y, width and height of the current cell
	public int[] getBounds(int dx, int dy, int xAlign)
	{
		 if (this.bounds == null) {
			 this.bounds = new int[4];
	        }
	if (frameSet != null && frameTick >= 0)
	frameSet.computeCellRect(this.bounds,sequence,frame, dx, dy,xAlign,0,0);
	// computeCellRect yields edges; these lines turn right and bottom into width and height in
	// place.
	this.bounds[2]=bounds[2]-bounds[0];
	this.bounds[3]=bounds[3]-bounds[1];
	return bounds;
	
}
	/**
	 * A duration of 0 holds the cell forever; a cell with duration 3 shows for 3 calls, and after
	 * the last cell the sequence loops to cell 0.
	 */
	public void advanceFrame(){
		int ticks = frameSet.getCellParam(sequence, frame);
		if (ticks == 0)
			return;
		
		frameTick++;
		
		if (frameTick < ticks)
			return;
		frameTick = 0;
		
		frame++;
		if (frame >= frameSet.getCellCount(sequence))
			frame = 0;
	}
	
}
