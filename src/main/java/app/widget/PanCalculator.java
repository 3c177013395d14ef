package app.widget;

public class PanCalculator {
	public int duration;
	public int minX, minY, maxX, maxY;
	public int offsetX, offsetY;
	public int span;
	public int upperY;
	public int upperX;
	public double ratioY;
	public double ratioX;
			
	public void updateOffsets(float elapsed)
	{
		// Elapsed is capped at 1 and eased with 1 - (1 - e)^4, so motion slows toward the end. For
		// example, 0.5 becomes 0.9375.
		float t = 1 - Math.min(elapsed, 1);
		elapsed = 1 - (float)Math.pow(t, 4);
		
		int xpos = this.computeX(elapsed);
		int ypos = this.computeY(elapsed);

		offsetX = xpos;
		offsetY = ypos;
	}
	
	public final int computeX(float elapsed)
	{
		// Position = minX + eased * duration * ratioX, rounded. With minX 0, duration 200, ratioX
		// 0.5 and eased 1, this gives 100.
		int xpos = (int)Math.round(minX+(elapsed*duration*ratioX));
		
		if(ratioX > 0 && minX <= upperX)
		{
			//if a pan right is being executed, and the updated offset is greater than the upper bounds, set the offset to the upper bounds
			xpos = Math.min(xpos, upperX);
		}
		
		if(ratioX < 0 && minX >= maxX)
		{
			//if a pan left is being executed, and the updated offset is less than maxX, set the offset to maxX
			xpos = Math.max(xpos, maxX);
		}
		
		return xpos;
	}

	public final int computeY(float elapsed)
	{
		int ypos = (int)Math.round(minY+(elapsed*duration*ratioY));
		
		if(ratioY > 0 && minY <= upperY)
		{
			//if panning in the positive y direction, and the updated offset is greater than the upper bounds, set the offset to the upper bounds
			ypos = Math.min(ypos, upperY);
		}
		
		if(ratioY < 0 && minY >= maxY)
		{
			//if panning in the negative y direction, and the updated offset is less than maxY, set the offset to maxY
			ypos = Math.max(ypos, maxY);
		}
		
		return ypos;
	}

}
