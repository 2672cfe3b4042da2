/*
 * Fuses accelerometer, magnetometer, gyroscope and compass-angle samples into a heading in degrees
 * for the location manager. Each sample goes into the inner SensorProcess through dataInput, which
 * has to run before the generators because they read the arrays and the counter it fills. The gyro
 * yaw is integrated, blended with the compass in a complementary filter, and checked against the
 * magnetic readings for interference. The outer class picks finalHeadingDegree: the filtered
 * compass value while begin is true, and the gyro value once a step trace angle or a trilateration
 * heading has re-based the gyro through setGyroRefDegree.
 */
package com.fenrovia.engine;

public class SmartHeading {
	
	SAILSLocationManager mSAILSLocationManager;
	public double magCalAngle = 0;//field calibration value
	public double magOffsetAngle = 0;//phone compass dependent offset
	/**
	 * Offset added to the integrated gyro angle; setGyroRefDegree sets it and reInitialization
	 * clears it.
	 */
	double gyroCalAngle = 0;
	double finalHeadingDegree;
	//for tri
	double targetDegree = Double.NaN;
	
	/**
	 * Starts at 1000, outside the ±180 range the other headings use; isParallelTrace compares it
	 * by cosine, and calTriGyroProcess may flip it by 180 degrees.
	 */
	double triHeadingDegree = 1000;
	
	public SensorProcess mSP = new SensorProcess();
	
	
	/**
	 * isMagneticInterfered accepts InclinationAvgAngle only inside (-75, 5), because it adds 35 to
	 * it and requires a magnitude under 40.
	 */
	static float INCLINATION_DEFAULT_ANGLE = 35;
	static float INCLINATION_ANGLE_ACCEPT_RANGE = 40;
	/**
	 * The averaged field magnitude is accepted only inside (5, 65), which is 35 ± 30.
	 */
	static float MAGNETIC_DEFAULT_VALUE = 35;
	static float MAGNETIC_ACCEPT_RANGE = 30;

	//smoothed compass heading used when no gyro is available
	private double compassOnlyDegree;

	/**
	 * SensorProcess also reads sensor flags, step time and trace angle through this manager.
	 */
	SmartHeading(SAILSLocationManager msailsmanager){
		mSAILSLocationManager = msailsmanager;
	}
	
	/**
	 * Seeds every heading estimate with a known heading. Clearing begin makes
	 * finalHeadingDecisionProcess take gyroDegree, and re-basing the gyro makes gyroDegree equal
	 * this heading.
	 */
	void checkInLSPHeading(double heading){
		begin = false;//start from LSP
		finalHeadingDegree = heading;
		mSP.complementaryDegree = heading;
		mSP.setGyroRefDegree(heading);
		mSAILSLocationManager.setFilterNoise((float)heading);	//Heading_s
		mSAILSLocationManager.setSmoothing((float)heading);	//Heading_u
	}
	
	/**
	 * Holds the per-sample sensor state and the filters; it reads magCalAngle, magOffsetAngle and
	 * gyroCalAngle from the outer instance.
	 */
	public class SensorProcess{
		/**
		 * Starts at -1, so the first dataInput makes it 0. complementaryDegreeGenerator treats 0
		 * as the seeding sample, and gyro integration waits until it is above 0.
		 */
		int inuptcount = -1;
		
	//sensor input data ----------------------------------------------------------------------------------
		private float[] accData;
		private float[] gyroData;
		private float[] magData;
		private float compassData;
		
	//for phone inclination angle decision ---------------------------------------------------------------
		private double totalAcc; 
		double totalMag;
		/**
		 * Seeded at MAGNETIC_DEFAULT_VALUE, so the interference test starts inside its accepted
		 * range.
		 */
		private double totalMagAvg = 35; 
		private float[] accUnitVector, magUnitVector; 
		float InclinationAngle, InclinationAvgAngle = -35;
		
	//variables for gyro ---------------------------------------------------------------
		private long gyro_currentime_last = System.nanoTime();
		private long gyro_currentime = System.nanoTime();
		private double gyro_timeinterval; //in second
		private double gyrovalue,  gyrocalvalue, gyrocalvalue_last=0;
		double gyroDegree = 0; 
		/**
		 * Unwrapped, integrated gyro angle in degrees; setGyroRefDegree resets it to 0.
		 */
		private float gyroProcessDegree = 90;
		private double gyroProcessIncrementalDegree = 0;
		double gyro_omaga;
		
	//variables for complementary filter ------------------------------------------------------------------
		double filted_gyro_omaga;
		private double filterFactor, filterFactor2;
		private double comFilterProcessDegree = 0;//global degree 
		public double complementaryDegree = 0;   
		
		
	//variables for processed process ---------------------------------------------------------------------
		public double processedDegree = 0;//global degree
		
		
	//variables for trilateration -------------------------------------------------------------------------
		private double comTrilaterationDegree = 0;
		public double trilaterationDegree = 0;	//global degree
		
				
	//variables for compass raw and calibration degree 
		float compassDegree = 0;
		private float compassDegree_last = 0;
		double compassCalDegree;
		
	//variables for mag ---------------------------------------------------------------
		private long mag_currentime_last = System.nanoTime();
		private long mag_currentime = System.nanoTime();
		private double mag_timeinterval; //in second
		private double mag_omaga;
		double filted_mag_omaga;
		
	//variable for Interference check ---------------------------------------------------
		boolean imuDisfunction = false;
		double gyro_mag_omaga_diff;
		/**
		 * Compared with the absolute difference of the filtered compass rate and the filtered gyro
		 * rate.
		 */
		double Interference_Thershold = 1000;
		public boolean Interference_check = false;
		
	//test variables
		private boolean lockAngle = false;
		

		//===============functions===============
		void dataInput(float[] accdata, float[] magdata, float[] gyrodata, float compassdata){
			// The arrays are cloned, so a caller reusing its buffers cannot change the stored
			// sample.
			accData = accdata.clone(); magData = magdata.clone(); gyroData = gyrodata.clone(); compassData = compassdata; 
			inuptcount++;
			
			//use norm vector
			totalAcc = Math.sqrt(Math.pow(accData[0],2)+Math.pow(accData[1],2)+Math.pow(accData[2],2));
			accUnitVector = new float[3];
			accUnitVector[0] = (float) -(accData[0]/totalAcc);
			accUnitVector[1] = (float) -(accData[1]/totalAcc);
			accUnitVector[2] = (float) -(accData[2]/totalAcc);

			
			//use norm vector
			totalMag = (float)Math.sqrt(Math.pow(magData[0],2)+Math.pow(magData[1],2)+Math.pow(magData[2],2));
			// Exponential average with weight 0.1; for example, an average of 35 and a reading of
			// 45 give 36.
			totalMagAvg = 0.9 * totalMagAvg + 0.1*totalMag;
			magUnitVector = new float[3];
			magUnitVector[0] = (float) (magData[0]/totalMag);
			magUnitVector[1] = (float) (magData[1]/totalMag);
			magUnitVector[2] = (float) (magData[2]/totalMag);
			
			
			//------ compass data process ------------------------------
			compassDegree = (float) Math.toDegrees(compassData);
			// Adds both calibrations and wraps the sum to ±180 through atan2; for example, 170 +
			// 20 = 190 becomes -170.
			compassCalDegree = Math.atan2(Math.sin((compassDegree + magCalAngle + magOffsetAngle) *Math.PI/180), Math.cos((compassDegree + magCalAngle + magOffsetAngle) *Math.PI/180))/Math.PI*180;

			
			// isMagInterfered reads this time to get the compass rate.
			mag_currentime = System.nanoTime();
			
		}
		
		void gyroDegreeGenerator() {
			// Projects the gyro y and z rates onto the vertical. With the phone flat, gravity lies
			// on z, so sin is 0 and only the z rate counts; with the phone upright, the y rate
			// dominates.
			double incline_sin = Math.sqrt(Math.pow(accData[0], 2) + Math.pow(accData[1], 2))/totalAcc;
			double incline_cos = Math.sqrt(1-Math.pow(incline_sin, 2)); 
			
			gyrovalue = gyroData[1]*incline_sin + gyroData[2]*incline_cos;
			
			// Rates under 0.17 (about 9.7 degrees per second once passed through toDegrees) are
			// zeroed, so slow drift does not accumulate.
			if (Math.abs(gyrovalue) < 0.17) {
				gyrocalvalue = 0;
			}else{
				gyrocalvalue = gyrovalue;
			}
			
			gyro_currentime = System.nanoTime();
			gyro_timeinterval = (gyro_currentime-gyro_currentime_last)/1.0E9;  //in second
			
			// Trapezoidal integration, negated. For example, 0.2 and 0.2 over 0.1 s give -0.02
			// rad, which is -1.146 degrees. It is skipped on the first sample, whose previous
			// value and time belong to no earlier reading.
			if(inuptcount>0){			
				gyroProcessIncrementalDegree = - Math.toDegrees(((gyrocalvalue + gyrocalvalue_last) * gyro_timeinterval * 0.5));
				gyroProcessDegree = (float) (gyroProcessDegree + gyroProcessIncrementalDegree);
				gyroDegree = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(gyroProcessDegree + gyroCalAngle)), Math.cos(Math.toRadians(gyroProcessDegree + gyroCalAngle))));
			}
			//----- filter
			gyro_omaga = gyroProcessIncrementalDegree/gyro_timeinterval;
			 

			// Kept as the other end of the next trapezoid.
			gyrocalvalue_last = gyrocalvalue;
			gyro_currentime_last = gyro_currentime;
			
		}
		
		
		/**
		 * Time of the last re-base. finalHeadingDecisionProcess widens checkBoundary once 25 s
		 * have passed since it.
		 */
		long gyroCalTimeStamp = System.currentTimeMillis();
		/**
		 * Zeroes the accumulator and moves the whole reference into gyroCalAngle, so gyroDegree
		 * becomes the wrapped reference (190 gives -170) and later integration continues from
		 * there.
		 */
		void setGyroRefDegree(double refdegree){
			gyroCalAngle = refdegree;
			gyroProcessDegree = 0;
			gyroDegree = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(refdegree)), Math.cos(Math.toRadians(refdegree))));
		}		
		
		public void complementaryDegreeGenerator() {
			// First sample: the gyro accumulator and the filter start from the compass, and no
			// increment is applied.
			if(inuptcount == 0){
				
				gyroProcessDegree = (float) (compassDegree + magCalAngle + magOffsetAngle);
				comFilterProcessDegree = compassDegree;
				gyroProcessIncrementalDegree = 0;
			}
			// Each call pulls the filter 2% toward the raw compass value.
			filterFactor = 0.02;
			
			// Shifts the filter by 360 so that it lies within 180 of the compass before blending.
			// With a filter at 179 and a compass at -179, the filter becomes -181, and the blend
			// stays near -180 instead of averaging toward 0.
			if(comFilterProcessDegree-compassDegree>180){
				comFilterProcessDegree = comFilterProcessDegree - 360;
			}else if(comFilterProcessDegree-compassDegree<-180){
				comFilterProcessDegree = comFilterProcessDegree + 360;
			}
			
			// Calibration is added after the blend, when complementaryDegree is derived.
			comFilterProcessDegree = (comFilterProcessDegree+gyroProcessIncrementalDegree)*(1-filterFactor) + filterFactor * compassDegree;
			// Without a gyro, the calibrated compass is smoothed with weight 0.08, using the same
			// unwrap step.
			if(!mSAILSLocationManager.hasGyroSensor){
				
				if(compassOnlyDegree - compassCalDegree > 180){
					compassOnlyDegree = compassOnlyDegree - 360;
				}else if(compassOnlyDegree -compassCalDegree < -180){
					compassOnlyDegree = compassOnlyDegree + 360;
				}
				
				compassOnlyDegree = compassOnlyDegree*0.92 + 0.08 * compassCalDegree ;
				complementaryDegree = Math.atan2(Math.sin((compassOnlyDegree) *Math.PI/180), Math.cos((compassOnlyDegree) *Math.PI/180))/Math.PI*180;
			}else{
				complementaryDegree = Math.atan2(Math.sin((comFilterProcessDegree + magCalAngle + magOffsetAngle) *Math.PI/180), Math.cos((comFilterProcessDegree + magCalAngle + magOffsetAngle) *Math.PI/180))/Math.PI*180;
			}
		}
		
		/**
		 * Snaps the heading to the manager's trace angle while a step came less than 3 s ago and a
		 * trace angle exists. Locking happens within 25 degrees of complementaryDegree, read
		 * through the manager's mHeading; the lock holds within 50 degrees and is released beyond
		 * that.
		 */
		void compassDegreeProcedure(){
			complementaryDegree = compassCalDegree;
			double tempDeg = compassCalDegree;
			if( (System.currentTimeMillis()-mSAILSLocationManager.mSSP.lastStepTimeStamp) < 3000 && 
					mSAILSLocationManager.currentTraceAngle != Float.MAX_VALUE){
				if(!lockAngle && Math.cos((mSAILSLocationManager.mHeading.mSP.complementaryDegree-mSAILSLocationManager.currentTraceAngle)*Math.PI/180)>Math.cos(25./180.*Math.PI)){
					lockAngle = true;
					tempDeg = mSAILSLocationManager.currentTraceAngle;
				}else if(lockAngle && Math.cos((mSAILSLocationManager.mHeading.mSP.complementaryDegree-mSAILSLocationManager.currentTraceAngle)*Math.PI/180)>Math.cos(50./180.*Math.PI)){
					tempDeg = mSAILSLocationManager.currentTraceAngle;
				}else{
					lockAngle = false;
				}
			}
			// Keeps 90% of the previous value; for example, 10 followed by a target of 20 gives
			// 11.
			filterFactor = 0.9; 
			if(processedDegree-tempDeg > 180){
				processedDegree = processedDegree - 360;
			}else if(processedDegree-tempDeg < -180){
				processedDegree = processedDegree + 360;
			}
			processedDegree = tempDeg*(1-filterFactor) + filterFactor * processedDegree;
			processedDegree = Math.atan2(Math.sin((processedDegree) *Math.PI/180), Math.cos((processedDegree) *Math.PI/180))/Math.PI*180;
		}
		
		
		
		/**
		 * Time of the last positive interference result. Both branches re-evaluate only 3 s after
		 * it, so a positive flag holds for at least 3 s.
		 */
		long trueTimeStamp = System.currentTimeMillis();
		boolean isMagInterfered(){
			//if using mag & gyro to calculate the omaga 
			if(mSAILSLocationManager.hasCompassSensor & mSAILSLocationManager.hasGyroSensor){
				mag_timeinterval = (mag_currentime-mag_currentime_last)/1.0E9;  //in second
				
				// The rate is updated only when both readings have the same nonzero sign, so a
				// jump across the sign change is not read as rotation; otherwise the previous rate
				// is kept.
				if(compassDegree*compassDegree_last>0){
					mag_omaga = (compassDegree - compassDegree_last)/mag_timeinterval;
				}
				
				// Both rates are low-pass filtered, the compass rate with weight 0.1 and the gyro
				// rate with weight 0.05.
				filted_mag_omaga = 0.9*filted_mag_omaga+0.1*(mag_omaga/13);	
				filted_gyro_omaga = 0.95*filted_gyro_omaga+0.05*gyro_omaga;
				
				gyro_mag_omaga_diff = (filted_mag_omaga-filted_gyro_omaga);
				
				
				if(System.currentTimeMillis() - trueTimeStamp > 3000){
					if(Math.abs(gyro_mag_omaga_diff)>Interference_Thershold){
						Interference_check = true;
						trueTimeStamp = System.currentTimeMillis();
					}else{
						Interference_check = false;
					}
				}
				// Stored for the next call, so the compass rate spans the time between successive
				// calls.
				compassDegree_last = compassDegree;
				mag_currentime_last = mag_currentime;
			//if no gyro, then use only angle checking
			}else if(mSAILSLocationManager.hasCompassSensor & !mSAILSLocationManager.hasGyroSensor){
				if(System.currentTimeMillis() - trueTimeStamp > 3000){//this value could be adjusted
					if(!isMagneticInterfered()){
						Interference_check = false;
					}else{
						Interference_check = true;
						trueTimeStamp = System.currentTimeMillis();
					}
				}
			}else if(!mSAILSLocationManager.hasCompassSensor && !mSAILSLocationManager.hasGyroSensor){
				// With neither sensor present, Interference_check keeps its last value.
				imuDisfunction = true;
			}
			return Interference_check;
		}
		boolean isMagneticInterfered( ){
			//------------ check mag interference ------------------
			
            boolean isMagneticInterfered;
	    	
	    	if(Math.abs(totalMagAvg - MAGNETIC_DEFAULT_VALUE) < MAGNETIC_ACCEPT_RANGE && Math.abs(InclinationAvgAngle+ INCLINATION_DEFAULT_ANGLE)<INCLINATION_ANGLE_ACCEPT_RANGE){
			//in both x-y plane	
			isMagneticInterfered = false;
			}else{
			isMagneticInterfered = true;
			}
			
	    	return isMagneticInterfered;
	    }
		
		
	}
	
	//------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------
	
	boolean isMagneticInterfered(){
		return mSP.isMagneticInterfered();
	}
	
	
	//------------------------------------------------------------------------------------

	boolean outOfPhaseCheckOn = false;
	boolean calDecisionCheck = false;
	long trustTimeStamp = 0;
	long initialTimeStamp = System.currentTimeMillis();
	/**
	 * Angular window in degrees for matching a trace: 22.5 is the loose window, and 11.25 applies
	 * after a match.
	 */
	double checkBoundary = 22.5;
	double differentAngle;
	boolean inCalibration = false;
	
	/**
	 * Records the matched angle, re-bases the gyro to it, narrows the window and stamps the time.
	 * The manager's trace angle is copied only when it has no routing node list.
	 */
	private void calDecisionProcess(float traceangle){		
		
		
		
		currentTraceAngle = traceangle;
		//---testing---
		if(mSAILSLocationManager.pathRoutingNodeList==null){
			mSAILSLocationManager.currentTraceAngle = currentTraceAngle;
		}
		//---testing---
		
		mSP.setGyroRefDegree(traceangle);									//set gyro reference angle
		calDecisionCheck = true; 											//passed the decision process
		checkBoundary = 11.25;												// adjust the boundary
		
		mSP.gyroCalTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Stays at Float.MAX_VALUE until calDecisionProcess records an angle.
	 */
	float currentTraceAngle = Float.MAX_VALUE;
	private boolean isParallelTrace(){//use trace angle to calibrate heading information, using the otherway shoot way
		// Reset on every call, so the return value reflects only this call.
		calDecisionCheck = false;
		
		//---check mag interference
		if(!mSP.isMagInterfered()){
			
			// When turning slower than 11 degrees per second, the heading is matched against the
			// step trace angle. A cosine above cos(boundary) means the two are within the window.
			// With complementary 100, trace 95 and a 22.5 window, cos 5 = 0.996 > 0.924, so the
			// gyro is re-based to 95. With a trace of -85 the cosine is -0.996, so -265 is used,
			// which wraps to 95.
			if(Math.abs(mSP.filted_gyro_omaga)<11){
				
				if(Math.cos(Math.toRadians(mSP.complementaryDegree - mSAILSLocationManager.mSSP.traceAngle))>Math.cos(Math.toRadians(checkBoundary))){
					calDecisionProcess(mSAILSLocationManager.mSSP.traceAngle);
				}else if(Math.cos(Math.toRadians(mSP.complementaryDegree - mSAILSLocationManager.mSSP.traceAngle))<-Math.cos(Math.toRadians(checkBoundary))){
					calDecisionProcess(mSAILSLocationManager.mSSP.traceAngle-180);
				}else{
					inCalibration = false;
					outOfPhaseCheckOn = false;
				}
			}else if(mSAILSLocationManager.mTLE.enableTriLocation && Math.abs(mSP.filted_gyro_omaga)<80){//when heading is stable, sensor heading is stable
				
				if(Math.cos(Math.toRadians(mSP.complementaryDegree - triHeadingDegree))>Math.cos(Math.toRadians(checkBoundary))){
					calDecisionProcess((float)triHeadingDegree);
				}else if(Math.cos(Math.toRadians(mSP.complementaryDegree - triHeadingDegree))<-Math.cos(Math.toRadians(checkBoundary))){
					calDecisionProcess((float)triHeadingDegree-180);
				}else{
					inCalibration = false;
					outOfPhaseCheckOn = false;
				}
			}else{
				inCalibration = false;
				outOfPhaseCheckOn = false;
			}
		}else{
			inCalibration = false;
			outOfPhaseCheckOn = false;
		}
		
		return calDecisionCheck;
	}
	
	/**
	 * True until a trace match, forceSwitchToGyro or checkInLSPHeading clears it; reInitialization
	 * sets it again.
	 */
	boolean begin = true;
	long beginTimeStamp = System.currentTimeMillis();
	public int gyroCalSuccessCount = 0;
	double diffDegree;
	/**
	 * Re-bases the gyro part way toward the trilateration heading, by the fraction diff/180. With
	 * gyro 10 and tri 100, the fusion is 10 + 90 × 0.5 = 55. Above 135 degrees the tri heading is
	 * flipped first, but the weight still uses the unflipped difference: gyro 0 and tri 170 give
	 * -10 × 170/180 ≈ -9.44. If the difference falls outside 0..180, as with the initial 1000,
	 * neither branch runs and the gyro is re-based to 0.
	 */
	double calTriGyroProcess(){
		
			// -------compare Triangle value with Gyro value -----------------		
			if(Math.abs(triHeadingDegree - mSP.gyroDegree) > 180){
				diffDegree = Math.abs(360 - Math.abs(triHeadingDegree - mSP.gyroDegree)); //if difference degree is lager than 180, angle boundary
			}else{
				diffDegree = Math.abs(triHeadingDegree - mSP.gyroDegree);
			}
			
			
			double fusionDegree=0;
			if(diffDegree>135 && diffDegree <=180){
				triHeadingDegree = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(triHeadingDegree+180)), Math.cos(Math.toRadians(triHeadingDegree+180))));
				fusionDegree = mSP.gyroDegree + Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(triHeadingDegree - mSP.gyroDegree)), Math.cos(Math.toRadians(triHeadingDegree - mSP.gyroDegree))))*(diffDegree/180);
			}else if(diffDegree >=0 && diffDegree<= 135){
				fusionDegree = mSP.gyroDegree + Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(triHeadingDegree - mSP.gyroDegree)), Math.cos(Math.toRadians(triHeadingDegree - mSP.gyroDegree))))*(diffDegree/180);
			}
			
			mSP.setGyroRefDegree(fusionDegree);									//set gyro reference angle
			
			return diffDegree;
	}
	
	/**
	 * The full decision runs only with both sensors present and checkMode(2048) false. Trace
	 * matching is attempted only near a beacon or when isCollect is true.
	 */
	void finalHeadingDecisionProcess(boolean isCollect){ //use trace angle to calibrate heading information
		if(mSAILSLocationManager.hasCompassSensor && mSAILSLocationManager.hasGyroSensor && !mSAILSLocationManager.checkMode(2048)){
			boolean checkParallel = false;	
			
			if(mSAILSLocationManager.nearBeacon){
				checkParallel = isParallelTrace();
			}else if(isCollect){
				checkParallel = isParallelTrace();
			}

			if(begin){
				finalHeadingDegree = mSP.complementaryDegree; //set filter degree //set mag degree
				// After 7 s in begin without a match, the window returns to 22.5.
				if((System.currentTimeMillis() - beginTimeStamp)>7000 && !checkParallel){
					
					checkBoundary = 22.5;//when not starting, it will fall in this place
				}
			}else{
				finalHeadingDegree = mSP.gyroDegree; //complementaryDegree is set by mag, can be changed by gyro if parallel trace occurs
				
				
			}
			
			if(checkParallel){
				begin = false;						//now the mathced flag is set
				checkBoundary = 11.25; 				// adjust the boundary for determining outofphase
				gyroCalSuccessCount++;
			}else if((System.currentTimeMillis() - mSP.gyroCalTimeStamp)>25000){
				checkBoundary = 22.5;
			}
			
		}else if(mSAILSLocationManager.hasCompassSensor){
			// On a compass-only device the match still runs for its side effects (flags and gyro
			// re-base), but the compass filter is used as the heading.
			isParallelTrace();
			finalHeadingDegree = mSP.complementaryDegree; //set filter degree //set mag degree
		}
	}
	
	/**
	 * Makes the next sample count as the first again and refreshes the timestamps, so the first
	 * gyro interval does not span the idle time.
	 */
	public void reInitialization(){
		mSP.inuptcount = -1;
		
		checkBoundary = 22.5; 				// adjust the boundary for determining outofphase
		gyroCalAngle = 0;
		
		
		gyroCalSuccessCount = 0;

		
		begin = true;
		beginTimeStamp = System.currentTimeMillis();
		
		initialTimeStamp = System.currentTimeMillis();
		
		mSP.gyro_currentime_last = System.nanoTime();
		mSP.gyro_currentime = System.nanoTime();
		mSP.mag_currentime_last = System.nanoTime();
		mSP.mag_currentime = System.nanoTime();
		
		mSP.gyroCalTimeStamp = System.currentTimeMillis();
		
	}
	
	/**
	 * While still in begin with no match this cycle, the switch to gyro happens only if no
	 * interference is flagged; in every other case it returns true.
	 */
	public boolean forceSwitchToGyro(){
		if(begin && !calDecisionCheck){
			if(mSP.Interference_check){
				return false;
			}else{
				begin = false;
				return true;
			}
			
		}else{
			return true;
		}
		
	}
	
	
	
}
