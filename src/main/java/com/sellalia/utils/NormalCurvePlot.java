package com.sellalia.utils;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Plots a normal curve centred on currentX and integrates it numerically. Call setInput
 * first, then calculate, then getResult or probabilityAt.
 */
public class NormalCurvePlot {
    private Rect bounds;
	
	class PeakMarker {
		public double position;
	};
	
	class CurvePoint {
		private double xValue;
		private double density;
		private double cumulative;
		private Point pixel;
		
		CurvePoint() {
			pixel = new Point(0, 0);
		}
	};
	
	private double stepX;
	private double unitsPerPixelX;
	private double unitsPerPixelY;
	
	private double minX;
	private double maxX;
	private double currentX;
	private double firstCenter;
	private double secondCenter;
	private double sigma;
	
	private int mode;
	
	private CurvePoint cursorPoint;
	private ArrayList<CurvePoint> xPoints;
	private ArrayList<PeakMarker> centers;
	private ArrayList<CurvePoint> centerPoints;

	public NormalCurvePlot() { 
		bounds = new Rect(0,0,0,0);
		xPoints = new ArrayList<>(); 
		centers = new ArrayList<>(); 
		centerPoints = new ArrayList<>(); 
	}
	
	/*
	 * Set up for plotting a given distribution type (mode 1, 2 or 3).
	 * Returns false for any other mode.
	 */
	public boolean setInput(int newMode, double currentX,
			double centerTail,  double tailDist,  double tailWeight,	// first tail
			double sigma,																// current normal 
			double techCenter, double techDist, double techWeight){	// second tail

		this.sigma = sigma;
		this.currentX = currentX;
		// Build a list of centers.
		ArrayList<PeakMarker> tempCenters;
		tempCenters = new ArrayList<>();
		mode = newMode;
		// Save off the distribution.
		PeakMarker peak = new PeakMarker();
		// Each case sets minX and maxX to span four deviation units around the peaks. For example,
		// in mode 1 with centerTail 10 and tailDist 2, firstCenter is 12 and the deviation is 2,
		// so the range is 8 to 16.
		switch(mode){
			case 1:
				// Only one tail to graph.
				firstCenter = tailDist + centerTail;

				double tailDevCenter = firstCenter - centerTail;
				if (tailDist > centerTail){
					tailDevCenter = firstCenter/2.0;
				}
				// With a tiny tailDist the range would collapse to zero width, and computeScale
				// would then divide a zero range into pixels.
				if (tailDist < 0.002){ // prevent stDev being 0 or less
					tailDevCenter = 0.002;
				}			
				minX = firstCenter - 2*tailDevCenter;
				maxX = minX + 4*tailDevCenter;
				peak.position = firstCenter;
				tempCenters.add(peak);
				break;
			
			case 2:
				// Only one tail to graph.
				firstCenter = techCenter - techDist;
				double techDevCenter = techCenter - firstCenter;					
				if (techDist < 0.002){ // prevent stDev being 0 or less
					techDevCenter = 0.002;
				}			
				minX = firstCenter - 2*techDevCenter;
				maxX = minX + 4*techDevCenter;
				peak.position=firstCenter;
				tempCenters.add(peak);
				break;
			
			case 3:
				// There will be two tails.
				firstCenter = ((tailDist + centerTail)*tailWeight +
						techDist*techWeight)/(tailWeight);
				secondCenter = ( techCenter*techWeight - techDist*techWeight - 
						tailDist*tailWeight)/(techWeight);
				// centers are legit
				if (firstCenter >= 0 && secondCenter >= 0){
					// define minX & maxX from the two centers
					double range = (Math.max(firstCenter, secondCenter) -
							Math.min(firstCenter, secondCenter));
					double midPoint = (firstCenter + secondCenter)/2.0;
							
					// When both shifted centres fall inside the span of the original centres, that
					// wider original span sets the window, so neither original centre is cut off.
					if (Math.max(firstCenter, secondCenter) < Math.max(centerTail, techCenter)  &&
							Math.min(firstCenter, secondCenter) > Math.min(centerTail, techCenter)){
						// Both centers lie strictly inside the original range:
						// use original center values for range & midPoint.
						range = Math.max(centerTail, techCenter) - Math.min(centerTail, techCenter);
						midPoint = (Math.max(centerTail, techCenter) + Math.min(centerTail, techCenter))/2.0;						
					}
					
					minX = midPoint - 2*range/2.;
					maxX = minX + 4*range/2.;
				}
				// Handle one or two illegal (negative) centers
				else if (secondCenter < 0){
					minX = 0;
					maxX = minX + 4*(firstCenter/2.);
					secondCenter = 0;
				}else{
					minX = 0;
					maxX = minX + 4*(secondCenter/2.);
					firstCenter = 0;
				}
				peak.position = firstCenter;
				PeakMarker peak1 = new PeakMarker();
				peak1.position = secondCenter;
				// Centres are stored in ascending order. getProbability in mode 3 relies on index
				// 0 being the lower centre.
				if (firstCenter > secondCenter){
					tempCenters.add(peak1);
					tempCenters.add(peak);
				}else{
					tempCenters.add(peak);
					tempCenters.add(peak1);								
				}
				break;
			default:
				return false;				
		}
		
		// Copy into a new vector in a known order.
		centers.clear();
		for (int i = 0; i < tempCenters.size(); i++){
			PeakMarker element = tempCenters.get(i);
			centers.add(element);
		}
		
		// The bounds are fixed at 150 by 100 pixels, so with minX 8 and maxX 16 unitsPerPixelX is
		// 8/150.
		bounds = new Rect(50,100,200,200);
		computeScale();
		return true;
	}
	
	private void computeScale() {
        // A zero width would divide by zero, so the previous scale is kept.
        if (bounds.width() == 0) return;
        unitsPerPixelX = (maxX - minX) / bounds.width();
    }
	
	public void calculate(){
		xPoints.clear();
		centerPoints.clear();
		// Compute plotting positions along the x-axis
		double numberSteps;
		int numPixelsX = bounds.width();
		// With the fixed 150-pixel width this cap always applies, giving 100 steps and 101 grid
		// points before any insertions.
		if (numPixelsX > 100) numPixelsX = 100; // Minimize the number of terms
		stepX = (maxX - minX)/numPixelsX;
		
		double stdev = getSigma();	
		double x = getCurrentX();
		// Near-zero currentX returns with empty lists. cursorPoint is then not refreshed, so later
		// probability calls use the old cursor or none.
		if (isNearZero(x)) return;
		
		// Scale the standard deviation by a factor chosen from the magnitude of x.
		numberSteps = 1;
		if (x < 10.0){
			numberSteps = 1;
			stdev *= numberSteps;
		}
		else if ((x > 10.0 || isNearZero(x - 10.0)) && x < 100.0){
			numberSteps = 10.0;
			stdev *= numberSteps;
		}
		else if ((x > 100.0 || isNearZero(x - 100.0)) && x < 1000.0){
			numberSteps = 100;
			stdev *= numberSteps;
		}		
		else if ((x > 1000.0 || isNearZero(x - 1000.0)) && x < 10000.0){
			numberSteps = 1000.0;
			stdev *= numberSteps;
		}
		else if ((x > 10000.0 || isNearZero(x - 10000.0)) && x < 100000.0){
			numberSteps = 10000.0;
			stdev *= numberSteps;
		}				
		else stdev *= numberSteps;

		for (int i = 0; i < numPixelsX; i++) {
			CurvePoint point;
			point = new CurvePoint();
			point.xValue = minX + stepX * i;
			point.pixel.x = toPixelX(point.xValue);
			xPoints.add(point);
		}
		CurvePoint point;
		point = new CurvePoint();			
		point.xValue = maxX;
		point.pixel.x = toPixelX(point.xValue);
		xPoints.add(point);
		// Add the currentX value to recalculate the area under the curve.
		if (x > minX && x < maxX){
			for (int i = 0; i < xPoints.size(); i++){
				if (i == xPoints.size() - 1) break;
				if (x > xPoints.get(i).xValue && 
						(x < xPoints.get(i+1).xValue || 
								isNearZero(x - xPoints.get(i+1).xValue ))){
					if (!isNearZero(x - xPoints.get(i+1).xValue ) ){
						point = new CurvePoint();
						point.xValue = x;
						point.pixel.x = toPixelX(point.xValue);
						xPoints.add(i+1, point);
					}	
					break;
				}
			}
		}
		// Add any center positions to recalculate the areas under the tails.
		for (int j = 0; j < centers.size(); j++){
			if (centers.get(j).position > minX && centers.get(j).position < maxX){
				for (int i = 0; i < xPoints.size(); i++){
					if (i == xPoints.size() - 1) break;
					if (centers.get(j).position > xPoints.get(i).xValue && 
							(centers.get(j).position < xPoints.get(i+1).xValue || 
									isNearZero(centers.get(j).position - xPoints.get(i+1).xValue)  )){
						if (!isNearZero(centers.get(j).position - xPoints.get(i+1).xValue) ){
							point = new CurvePoint();
							point.xValue = centers.get(j).position;
							point.pixel.x = toPixelX(point.xValue);
							xPoints.add(i+1, point);
						}	
						break;
					}
				}
			}				
		}
		// Precompute the curve points
		for (int i = 0; i < xPoints.size(); i++) {
			point = xPoints.get(i);
			point.density = normalDensity(point.xValue, stdev, x);
			// This finds the grid point that coincides with currentX, whether inserted or already
			// on the grid.
			if (isNearZero (point.xValue - x)){
				cursorPoint = new CurvePoint();
				cursorPoint.xValue = x;
				cursorPoint.density = point.density;
				cursorPoint.pixel.x = toPixelX(x);				
			}
		}

		// currentX is out of range: compute the cursor point directly.
		if (x < minX || x > maxX){
			int toTheLeft = -1;
			if (x == minX) toTheLeft = 0;
			else if (x > minX) toTheLeft = 1; // to the right of minX
			int farRight = -1;
			if (x > maxX) farRight = 1;
			else if (x == maxX) farRight = 0;
			cursorPoint = new CurvePoint();
			cursorPoint.xValue = x;
			cursorPoint.density = normalDensity(cursorPoint.xValue, stdev, x);
			cursorPoint.pixel.x = toPixelX(cursorPoint.xValue);			
		}

		// Compute plotting positions along the y-axis
		double yValue = cursorPoint.density;
		double delta = yValue - 0.0;
		double numPixelsY = bounds.height() - 1;

		unitsPerPixelY = delta/numPixelsY;
		
		for (int i = 0; i < xPoints.size(); i++) {
			point = xPoints.get(i);
			point.pixel.y = toPixelY(point.density);
		}
		
		cursorPoint.pixel.y = toPixelY(cursorPoint.density);

		// Compute y positions for center peaks
		for (int i = 0; i < centers.size(); i++){
			point = new CurvePoint();
			point.xValue = centers.get(i).position;
			point.density = normalDensity(point.xValue, stdev, x);
			point.pixel.x = toPixelX(point.xValue);
			point.pixel.y = toPixelY(point.density);
			centerPoints.add(point);					
		}
		// The cursor point is at 50% probability; the center points get
		// their cumulative probability relative to it.
		cursorPoint.cumulative = .5;
		
		for (int i = 0; i < centerPoints.size(); i++){
			point = centerPoints.get(i);
			point.cumulative = probabilityAt(point.xValue);
		}
	}
	
	private double getSigma(){
		return this.sigma;
	}
	
	private double getCurrentX(){
		return this.currentX;
	}
	
	private double normalDensity(double x, double sigma, double u)
	{
		if (isNearZero(sigma)){
			return 0.0;
		}
		double stdev = sigma;
		// 6.2831853 is 2π, so this is the usual 1/(σ√(2π)) factor.
		double coefficient = 1.0/Math.sqrt(6.2831853)/stdev;
		double exponent = Math.pow(x - u,2.)/2.0/Math.pow(stdev,2.);
		// exponent too large to represent: the density is taken as zero
		return coefficient*(exponent > 700 ? 0.0 : Math.exp(-exponent));
	}

	// Consider any difference less than .000001 to be a zero difference.
	private static boolean isNearZero(double value){
		if (-.000001 < value && value < .000001){
			return true;
		}
		return false;
	}
	
	// Convert a y data value (density) to screen space.
	private int toPixelY(double dataY) {
		// Offsets are measured from the peak density. The peak maps to bounds.top, and a density
		// of 0 maps 99 pixels below it.
		double screenY = (cursorPoint.density - dataY)/unitsPerPixelY;
		return bounds.top + (int) (screenY + 0.5);
	}
	
	private int toPixelX(double dataX) {
		// Accumulated rounding could place maxX one pixel past the edge, so it snaps to
		// bounds.right.
		if (isNearZero(dataX - maxX)){
			return bounds.right; // Float accuracy problem
		}
		else
			return bounds.left + (int)((dataX - minX) / unitsPerPixelX + 0.5); 
	}
	
	// Calculate the probability for the current mode from the center points.
	public double getResult(){
		double probability[] = {0,0,0,0,0,0,0,0};
		switch(mode){
		case 1:
			if (centerPoints.size() > 0){
				probability[0] = centerPoints.get(0).cumulative;						
			}
			return 1.0 - probability[0];
		case 2:
			if (centerPoints.size() > 0){
				probability[0] = centerPoints.get(0).cumulative;						
			}
			return probability[0];			
		case 3:
			for (int j = 0; j < centerPoints.size(); j++){
				probability[j] = centerPoints.get(j).cumulative;						
			}
			return 1.0 - (probability[1] - probability[0]); 
			
		default:
			return 0;
		}

	}
	
	// Returns the cumulative probability at an x position on the curve,
	// taking the cursor point (currentX) as 50%.
	public double probabilityAt(double x) {
		double probability = 1;
		double sD = getSigma();
		double cX = getCurrentX();
		// If the x is exactly on the current value then probability is 50%
		if (x == cursorPoint.xValue){
			return 0.5;
		}
		// The current price is to the left of minX
		if (cX < minX){
			// Off-plot, a single trapezoid spans from the cursor to x. Results above 1 are
			// replaced with 0.9999.
			double newNormal = normalDensity(x, sD, cX);
			probability = 0.5 + 0.5*(x - cursorPoint.xValue)*(cursorPoint.density + newNormal);
			if (probability> 1.0) probability = 0.9999;
			return probability;  
		}
		// The current price is to the right of maxX
		else if (cX > maxX){
			double newNormal = normalDensity(x, sD, cX);
			probability = 0.5  - 0.5*(cursorPoint.xValue - x)*(cursorPoint.density + newNormal);
			if (probability  < 0.0) probability = 0.0001;
			return probability;
		}
		else{
			// Locate the cursor point on the plot.
			int index = -1;
			for (int i = 0; i < xPoints.size(); i++){
				if (isNearZero(xPoints.get(i).xValue - cursorPoint.xValue ) ){
					index = i;
				}
			}
			// Index 0 or no match means there is no grid segment left of the cursor, and 0 is
			// returned.
			if (index < 1) return 0.0;
			else{
				double newNormal = normalDensity(x, sD, cX);
				// Cover the left side of Curve
				if (x < cursorPoint.xValue){
					double areaLeft = 0;
					// The loop walks left, adding full trapezoids until the segment that contains
					// x. That last segment is cut at x using the exact density there.
					for (int i = index; i > 0; i--){
						// Check for exact match to speed processing.
						if (isNearZero(xPoints.get(i-1).xValue - x)){ 
							areaLeft += 0.5*(xPoints.get(i).xValue - xPoints.get(i-1).xValue)*(xPoints.get(i).density + xPoints.get(i-1).density);
							break;
						}
						// Partial trapezoid up to x
						if (xPoints.get(i-1).xValue < x ){						
							areaLeft += 0.5*(xPoints.get(i).xValue - x)*(xPoints.get(i).density + newNormal);
							break;
						}
						// Add the full trapezoid between the two points.
						areaLeft += 0.5*(xPoints.get(i).xValue - xPoints.get(i-1).xValue)*(xPoints.get(i).density + xPoints.get(i-1).density);

					}					
					probability = .5 - areaLeft;
					if (probability < 0.0) probability = 0.0;
					return probability;
				}
				// Assertion: x >= cursorPoint.xValue
				// Cover the right side of Curve
				else{
					double areaRight = 0;
					// This mirrors the left-side walk to the right, capped at 1.
					for (int i = index; i < xPoints.size()-1; i++){
						if (isNearZero(xPoints.get(i+1).xValue - x)){
							areaRight += 0.5*(xPoints.get(i+1).xValue - xPoints.get(i).xValue)*(xPoints.get(i+1).density + xPoints.get(i).density);
							break;
						}
						if (xPoints.get(i+1).xValue > x ){
							areaRight += 0.5*(x - xPoints.get(i).xValue)*(newNormal + xPoints.get(i).density);
							break;
						}
						areaRight += 0.5*(xPoints.get(i+1).xValue - xPoints.get(i).xValue)*(xPoints.get(i+1).density + xPoints.get(i).density);
					}
					probability = .5 + areaRight;
					if (probability > 1.0) probability = 1;							
				}	
			}
		}
		return probability;
	}
	

}
