/*
 * Turns accelerometer readings into step events and reports each step to the location manager.
 * Sensor callbacks add raw axes through checkInAccSensor. A handler tick, handleMessage, runs on a
 * 20 ms schedule: it averages those sums into one magnitude, subtracts 9.8 and runs it through the
 * 32-tap FIR filter in machine. stepAlgorithm then counts half steps on alternating threshold
 * crossings, or whole steps flagged by checkInLSPOneStep while the manager is paused. Each new
 * whole step gets a frequency, length and velocity, and alonetracecheck decides whether it is
 * reported along a nearby fingerprint trace. startMonitor starts the ticks, and stopMonitor ends
 * them at the next tick.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class StepSignalProcessing {
	
	// FIR filter coefficients applied to the acceleration magnitude for step detection
	final double StepFIRParameter[]={0.003, 0.278, 0.556,      	    
                       0.828, 1.083, 1.308, 1.492, 1.621, 1.682, 1.664, 1.560,  
                       1.371, 1.102, 0.770, 0.394, 0.001,-0.382,-0.728,-1.018, 
                       -1.236,-1.378,-1.445,-1.445,-1.392,-1.300,-1.183,-1.053,
                       -0.918,-0.780,-0.638,-0.489,-0.326}; 
	/**
	 * Next write slot in the circular Data buffer; machine wraps it to 0 once it reaches Samples.
	 */
	private int index = 0;
	private double output = 0;
	/**
	 * Kept as a float because the filter path adds 0.5 per threshold crossing, so a peak and a
	 * trough together make one step.
	 */
	private float stepCount = 0;
	

	private boolean stepCountChanged = false;

	private final int Samples = 32;
	private double Data[] = new double[Samples];
	/**
	 * The sign of the next crossing to look for, so two crossings of the same sign in a row count
	 * only once.
	 */
	private boolean checkPositive = true;
	/**
	 * Step length is FACTOR*(userheight*(coffa*stepfreq+coffb)+coffc+offset); at 2 steps/s, height
	 * 1.8, FACTOR 1 and offset 0 it is 1.8*(41-0.265487)-5.84071 ≈ 67.48, which is divided by 100
	 * before it is reported.
	 */
	private double coffa = 20.5, coffb = -0.265487, coffc = -5.84071;
	double FACTOR = 1.0,
			offset = 0;
	private float stepfreq = 0; //step frequency
	private float steplength = 0;
	private float traceSteplength = 0;
	private int realcount = 0;
	/**
	 * nanoTime of the previous counted whole step; the gap to the next one gives stepfreq.
	 */
	private long ftn1 = System.nanoTime(), ftn2;
	private float totallength = 0;
	float traceAngle = 0;
	float traceBoundAngle = 45;
	private final float traceDetectDistance = 5;
	
	boolean alonetrace_ON, alonetrace_found, alonetrace_exist;
	List<GeoFingerPrint> currentTraceGFPGroup;
	
	float stepvelocity = 0;
	
	long lastStepTimeStamp = System.currentTimeMillis();
	
	/**
	 * Applied to the filtered output with both signs: a rise above +10 or a fall below -10 ends a
	 * half step.
	 */
	float threshold = 10;
	float userheight = 1.8f; 
	
	SAILSLocationManager msails;
	StepSignalProcessing(SAILSLocationManager msails)
	{
		this.msails=msails;
	}
	float XAccSave,YAccSave,ZAccSave;
	
	int AccCount = 0;
	void startMonitor(int afterMilli)
	{
		mIMUSamplingHandler.needMonitor = true;
		mIMUSamplingHandler.sleep(afterMilli);
		
	}
	void stopMonitor()
	{
		mIMUSamplingHandler.needMonitor = false;
	}
	/**
	 * Only accumulates; handleMessage divides by AccCount and resets all four fields on its next
	 * tick.
	 */
	void checkInAccSensor(float XAcc,float YAcc,float ZAcc)
	{
		XAccSave+=XAcc;
		YAccSave+=YAcc;
		ZAccSave+=ZAcc;
		AccCount++;
	}
	void stepAlgorithm(){// step count algorithm
		boolean stepFound = false;
		
		// While paused, the step flag set by checkInLSPOneStep is consumed here and cleared, so
		// each flag counts once.
		if(msails.paused){
			// use system step algorithm
			stepFound = hasStep;
			hasStep = false;
		} else {
			// use our own step algorithm
			if (checkPositive) {
				if (output > threshold) {
					checkPositive = false;
					stepFound = true;
				}
			} else {
				if (output < -threshold) {
					checkPositive = true;
					stepFound = true;
				}
			}
		}
		
		if (stepFound){
			if(msails.paused){
				stepCount+=1;
			} else {
				stepCount+=0.5;
			}
			if (stepCount != 0) {
				// Step data is only updated when the whole part of stepCount changes; 0.5 gives
				// (int) 0, which equals realcount 0, so it is skipped, while 1.0 gives 1, which
				// does not, so it is handled.
				if ((int) stepCount != realcount) {
					ftn2 = System.nanoTime();
					// 10e8 is 1e9 ns per second, so a 500 ms gap gives 2 steps per second.
					stepfreq = (float) (10e8 / (float) (ftn2 - ftn1));
					steplength = (float) (FACTOR * ((userheight * (coffa * stepfreq + coffb) + coffc + offset)));
					totallength += steplength;
					realcount = (int) stepCount;
					ftn1 = ftn2;
					stepCountChanged = true;
					lastStepTimeStamp = System.currentTimeMillis();
					// steplength divided by 100 times steps per second.
					stepvelocity = steplength / 100 * stepfreq;
				}
			}
		}
	}
	

	/**
	 * Writes the sample into the ring buffer, sums it with the 31 older samples weighted
	 * newest-first, stores the sum in output and runs stepAlgorithm on it.
	 */
	double machine(double InSign){

		// The wrap happens before the write, because index can equal Samples after the increment
		// at the end.
		if (index == Samples)
			index = 0;

		Data[index] = InSign;
		int tempi = index;
		double tempOutput=0;
		for (int i = 0; i < Samples; i++) {
			tempOutput += StepFIRParameter[i] * Data[tempi];
			tempi--;
			if (tempi == -1)
				tempi = Samples - 1;
		}
		index++;
	
		output=tempOutput;
		stepAlgorithm();
		

		return output;
	}//end of machine

	

	/**
	 * Resets only the filter history; the step totals stay until clearStep.
	 */
	void clear(){
		for (int i = 0; i < Samples; i++)
			Data[i] = 0;
		index = 0;
	}

	float getStepCount()
	{
		// Clearing the flag here makes handleMessage report each new step only once.
		stepCountChanged = false;
		return stepCount;
	}
	

	void clearStep()
	{
		stepCount = 0;
		// Marks a change, but handleMessage reports nothing while stepCount is 0.
		stepCountChanged = true;
		stepfreq = 0;
		steplength = 0;
		realcount = 0;
		totallength = 0;

	}

	double getOutputData()
	{
		return output;
	}
	
	float getStepVelocity()
	{
		return (float) stepvelocity;
	}
	
	// IMU sampling of Accelerometer
	static class IMUSamplingHandler extends Handler {
	
		public boolean needMonitor = false;
		public int period = 100;
		long sampleCount = 0;
		/**
		 * The schedule origin: tick n is due at saveTime plus n times 20 ms.
		 */
		long saveTime = System.nanoTime();
		double saveTotalAcc = 0;
		/**
		 * Held weakly so the queued handler does not keep the processor alive; ticks stop once it
		 * is collected.
		 */
		private WeakReference<StepSignalProcessing> mReference;

		IMUSamplingHandler(StepSignalProcessing SB) {
			mReference = new WeakReference<StepSignalProcessing>(SB);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mReference.get() == null){
				return;
			}
			if (mReference.get()!=null){
				mReference.get().handleMessage();
			}
		}

		public void sleep(long delayMillis) {
			// Drops any pending tick first, so only one is queued at a time.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	
	private IMUSamplingHandler mIMUSamplingHandler = new IMUSamplingHandler(this);
	boolean hasStep = false;

	void handleMessage() {
		
		long nextTimeResidual;
		if (!mIMUSamplingHandler.needMonitor)
			return;
		msails.mFLD.smoothRoutine();
		msails.updateMagneticCalibration();
	
		mIMUSamplingHandler.sampleCount++;
		
		double totalAcc = 0;
		// With no new sensor samples, the previous magnitude is fed to the filter again.
		if (AccCount == 0) {
			totalAcc = mIMUSamplingHandler.saveTotalAcc;
		}
		else {
			// magnitude of the averaged acceleration since the last sample
			totalAcc = Math.pow(XAccSave/AccCount, 2)+Math.pow(YAccSave/AccCount, 2)+Math.pow(ZAccSave/AccCount, 2);
			totalAcc = Math.pow(totalAcc, 0.5);

			XAccSave=0;
			YAccSave=0;
			ZAccSave=0;
			AccCount = 0;	
			mIMUSamplingHandler.saveTotalAcc = totalAcc;
		}	
		
		while(true)
		{
			
			//time busy loop
			
			if(msails.locatingMDB!=null&&msails.locatingMDB.isLoadMapDone()){
				
				// Subtracting 9.8 lets the filter see the motion around zero rather than gravity.
				machine(totalAcc - 9.8);
				alonetracecheck();
				if (stepCountChanged == true) {
					stepCount = getStepCount();
					
					if (stepCount != 0) {
						// The step is reported as a virtual step, a heading step or a trace step,
						// depending on mode 512, the available sensors, the dead-reckoning flags
						// and alonetrace_ON.
						if (msails.mTLE.enableTriLocation) {
							if(msails.checkMode(512)){
								msails.mFLD.checkInVirtualOneStepWithoutFollowingHeading();
							}else if(msails.hasGyroSensor && msails.hasCompassSensor){
								msails.nearBeacon = true;
								msails.mFLD.checkInOneStep((float)( steplength/100));
							} else {
								msails.mFLD.checkInVirtualOneStep();
							}
						}
						else {
							Log.d("StepSignalProcessing", "enableTriLocation");
								msails.setTraceMagCalValue();
							
							
							
							if(msails.checkMode(512)){
								msails.mFLD.checkInVirtualOneStepWithoutFollowingHeading();
							}
							else if(!msails.deadnocking&&!msails.forceDeanocking){
								if(!msails.hasCompassSensor){
									msails.mFLD.checkInVirtualOneStep();
								}else if(alonetrace_ON){
									// traceSteplength is negated because it is projected onto the
									// end-to-start direction of the trace.
									msails.mFLD.checkInOneTraceStep((float) (-traceSteplength/100));
								}else{
									msails.mFLD.checkInOneStep((float) (steplength/100));	
								}
							}else if(alonetrace_ON){
								msails.mFLD.checkInOneTraceStep((float) (-traceSteplength/100));
							}else{
								msails.mFLD.checkInOneStep((float) (steplength/100));
							}
							
	
						}
	
					}
	
				}
			}
			
			
			// Nanoseconds until the next due slot; for example, with sampleCount 10 and 197 ms
			// elapsed it is 3 ms. That is not above 3000000, so the slot is skipped and the loop
			// runs machine again with the same magnitude.
			nextTimeResidual = (mIMUSamplingHandler.sampleCount * 20000000 + mIMUSamplingHandler.saveTime - System.nanoTime());
			
			if ( nextTimeResidual > 3000000){ // still in time
				break;
			}
			
			else if(nextTimeResidual < -1000000000) {
				// too far behind: restart the sampling schedule
				mIMUSamplingHandler.saveTime = System.nanoTime();
				mIMUSamplingHandler.sampleCount = 0;
				break;
			}
			else{
				//skip this sample
				mIMUSamplingHandler.sampleCount++;
			}
		}
	
		// Converts the residual to milliseconds and wakes 5 ms early; a 23 ms residual sleeps for
		// 18 ms.
		mIMUSamplingHandler.sleep(nextTimeResidual/1000000 - 5);
	}
	
	boolean isIMUEnable() {
		return mIMUSamplingHandler.needMonitor;
	}
	/**
	 * Takes the first and last fingerprint of each group as a segment. It selects the nearest
	 * segment whose span contains the current position and whose perpendicular foot is within
	 * traceDetectDistance, then turns tracing on if the heading lines up with that segment.
	 */
	boolean alonetracecheck(){//determine tracing condition
		List<GeoFingerPrint> mGList = null;
		currentTraceGFPGroup = null;
		double 	closelinedistance = 1000000,
				startNode_lon,
				startNode_lat,
				endNode_lon,
				endNode_lat,
				cross_lon,
				cross_lat,
				slope,
				slope_orthogonal,
				coff,
				coff_orthogonal,
				coff_boundary1,
				coff_boundary2,
				check_b1,
				check_b2,
				temp_distance;
		alonetrace_ON = false;
		alonetrace_found = false;
		alonetrace_exist = false;
		boolean isWithinTrace;
		
		if(msails.locatingMDB!=null&&msails.locatingMDB.geoFingerPrintLists!=null)
			for(List<GeoFingerPrint> mGFP : msails.locatingMDB.geoFingerPrintLists){
					if(mGFP.size() < 1){
						continue;
					}
					// skip groups whose fingerprint type does not match the current mode
					if(msails.checkMode(32)||msails.checkMode(128)){
						if(mGFP.get(0).fingerprintType != 1){
							continue;
						}
					}else if(msails.checkMode(2)||msails.checkMode(8)){
						if(mGFP.get(0).fingerprintType != 0){
							continue;
						}
					}
					
				startNode_lon = mGFP.get(0).longitude;
				startNode_lat = mGFP.get(0).latitude;
				endNode_lon = mGFP.get(mGFP.size()-1).longitude;
				endNode_lat = mGFP.get(mGFP.size()-1).latitude;

				slope=0;
				slope_orthogonal=0;
				// Double.MAX_VALUE marks a vertical segment, with a zero perpendicular slope.
				if(startNode_lon == endNode_lon){//slope
					slope = Double.MAX_VALUE;
					slope_orthogonal = 0;
				}else{
					slope = ((endNode_lat-startNode_lat)/(endNode_lon-startNode_lon));//trace slope
					if(slope==0){
						slope_orthogonal = Double.MAX_VALUE;	
					}else{
						slope_orthogonal = ((-1)/slope);//trace orthogonal slope
					}
				}
				cross_lon=Double.MAX_VALUE;
				cross_lat=Double.MAX_VALUE;
				isWithinTrace=false;
				
				
				if((slope!=Double.MAX_VALUE)&&(slope!=0)){
					coff = startNode_lat - (slope*(startNode_lon));//trace line
					coff_orthogonal = msails.getLatitude() - (slope_orthogonal*msails.getLongitude());//direction line
					coff_boundary1 = startNode_lat - (slope_orthogonal*startNode_lon);//cross first point
					coff_boundary2 = endNode_lat - (slope_orthogonal*endNode_lon);//cross end point
					check_b1= (slope_orthogonal*msails.getLongitude())+coff_boundary1;
					check_b2= (slope_orthogonal*msails.getLongitude())+coff_boundary2;
					// The position lies between the two perpendicular lines through the segment
					// ends exactly when its offsets from them have opposite signs, or one is zero.
					if(((msails.getLatitude()-check_b1)*(msails.getLatitude()-check_b2))<=0){//approach condition
						// Intersection of the segment's line with the perpendicular line through
						// the current position.
						cross_lon = (coff_orthogonal - coff)/(slope - slope_orthogonal);//longitude of cross point
						cross_lat= ((slope*coff_orthogonal)-(slope_orthogonal*coff))/(slope - slope_orthogonal);//latitude
						isWithinTrace=true;
					}
				}else if(slope==0){//trace line slope = 0(x,latitude is fix)
					if((msails.getLongitude()-startNode_lon)*(msails.getLongitude()-endNode_lon)<=0){
						cross_lon = msails.getLongitude();
						cross_lat = startNode_lat;
						isWithinTrace=true;
					}
				}else if(slope==Double.MAX_VALUE){//vertical trace line (longitude is fix)
					if((msails.getLatitude()-startNode_lat)*(msails.getLatitude()-endNode_lat)<=0){
						cross_lon = startNode_lon;
						cross_lat = msails.getLatitude();
				
						isWithinTrace=true;
					}
				}
				if(isWithinTrace){//In Within trace distence range
					alonetrace_exist = true;
					temp_distance = msails.getMapDistanceByLngLat(msails.getLongitude(), msails.getLatitude(), cross_lon, cross_lat);
					// The strict comparison keeps the first of several equally near segments.
					if ((temp_distance <= traceDetectDistance)&&(temp_distance < closelinedistance)){//distence
						closelinedistance = temp_distance;
						mGList = mGFP;
						currentTraceGFPGroup = mGFP;
						alonetrace_found = true;
				
					}
				}
			}
			
			if(alonetrace_found){	
				startNode_lon = mGList.get(0).longitude;
				startNode_lat = mGList.get(0).latitude;
				endNode_lon = mGList.get(mGList.size()-1).longitude;
				endNode_lat = mGList.get(mGList.size()-1).latitude;
				
				double tracelength =  Math.sqrt(Math.pow((startNode_lon-endNode_lon),2)+Math.pow((startNode_lat-endNode_lat),2));
				// Unit vector from the end node toward the start node.
				double unitX = (startNode_lon-endNode_lon)/tracelength;
				double unitY = (startNode_lat-endNode_lat)/tracelength;
				// Turns the heading into a direction (90 minus heading, as an angle) and projects
				// the step onto the unit vector.
				traceSteplength = (float) ((steplength * Math.cos((90f-msails.getDirectionRef())/ 180f * Math.PI))*unitX + (steplength * Math.sin((90f-msails.getDirectionRef())/ 180f * Math.PI))*unitY);
				
			
				traceAngle = (float) SAILSLocationManager.angleByLngLat(startNode_lon, startNode_lat, endNode_lon, endNode_lat);
				msails.setStepSize(traceAngle);
				// Uses the absolute sine, so headings within 45 degrees of the trace in either
				// direction turn tracing on.
				if(Math.abs(Math.sin((msails.getDirectionRef()-traceAngle)*Math.PI/180f)) < Math.sin(traceBoundAngle*Math.PI/180f)){//directon diff,degree
					alonetrace_ON = true;
				}
			}
		return alonetrace_ON;
	}
	
	
	// LinearStepPedometer
	void checkInLSPOneStep(){
		//LinearStepPedometer for machine
		hasStep = true;
		
	}
}
