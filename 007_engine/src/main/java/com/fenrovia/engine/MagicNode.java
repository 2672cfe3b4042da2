/*
 * Tracks one node's per-beam signal readings and turns them into an average power, a direction
 * angle and a trust score. RegisterRSSI takes each beam reading, smooths it over time and adds its
 * linear power to a running total. Start clears the counters for a new round, and Done turns the
 * total into an average in dB. estimatedAngleP01 matches the strongest beam and a neighbour
 * against BeamStrengthTable, whose 41 rows are 3 degrees apart from -60 to +60, and writes
 * anglefind and trustvalue. The peak rows and expected power shares derived from that table are
 * static and are built by the first constructor call.
 */
package com.fenrovia.engine;

import java.text.DecimalFormat;

/**
 * MagicNode data class
 *
 */


public class MagicNode{



	String Name = new String();

	public double totalPower;   // total power

    /**
     * Counts accepted readings since Start, not distinct beams; reaching NumberofBeams sets
     * completed.
     */
    public byte beamReceivedCount;
    
    public MagicNodeDataBase MNDB;
	
    /**
     * Smoothed dBm per beam, indexed by beam number minus one; -100 marks a beam with no reading
     * yet.
     */
    public double rssi[];  // beam power
    /**
     * Time of each beam's last update, used to weight its next reading.
     */
    private long timestamp[];
	public boolean completed=false;
    
    public double theta;     // theta
    public double phi;
    /**
     * Written by estimatedAngleP01 in degrees; interpolation stays within one table step, so it
     * lies between -60 and +60.
     */
    public double anglefind;    // find angle
    public double trustvalue=0;// trust value
    public boolean firstAppear=true;
    public boolean updated = false;
    public boolean selected = false;

    public String obtainBSSID(){
    	return this.MNDB.BSSID;
    }
    
    /**
     * The static guard lets only the first instance build the shared peak and trust tables. Each
     * beam starts at -100 dBm with its timestamp set to now, so a reading within two seconds is
     * blended with that floor.
     */
    public MagicNode(MagicNodeDataBase mndb) {
    	if(!findMaxDone){
    		GetBeamMaxIndex();
    		findMaxDone=true;
    		CreateTrustData();
    	}
    	
    	MNDB = mndb;

		rssi = new double[MNDB.NumberofBeams];
		timestamp = new long[MNDB.NumberofBeams];
		
		for (int i = 0; i < MNDB.NumberofBeams; i++) {
			rssi[i]=-100.0f;
			timestamp[i]=System.currentTimeMillis();
		}

        beamReceivedCount = 0;
	}
    
    /**
     * Resets the per-round accumulators before a new set of readings; rssi keeps its smoothed
     * values.
     */
    public void Start() {
    	
        beamReceivedCount = 0;
        totalPower = 0;

        trustvalue = 0;
        
        firstAppear = false;

        updated = false;
        completed = false;
	}
    
    
    static boolean isBeamPreCal=false; 
    public double phase21;
    public double phase23;
    
    public double mp1;
    public double mp2;
    public static int[] mBeamMark = new int[4];
    
	/**
	 * Row where each of the seven beams reaches 0 dB; with this table that gives rows 6, 11, 15,
	 * 19, 23, 29 and 33.
	 */
	public static int[] mBeamMaxIndex = new int[7];

	public static boolean findMaxDone=false;

	// for each beam, the table row where that beam peaks (0 dB)
	public void GetBeamMaxIndex(){

		// Keeps the last row holding an exact 0; a column without one keeps its earlier value.
		for(int i=0;i<7;i++){
			for(int j=0;j<BeamStrengthTable.length;j++){
				if(BeamStrengthTable[j][i]==0){
					mBeamMaxIndex[i]=j;
				}
			}
		}
	}
	
    
	/**
	 * Returns trustvalue truncated to two decimals and stores the angle in anglefind. It picks the
	 * strongest received beam, pairs it with its stronger neighbour (the only one at beams 0 and
	 * 6), searches the rows between the two beams' peaks for the best match to their measured dB
	 * difference, then interpolates within 3 degrees of that row. On a one-beam node rssi[1] is
	 * read and throws ArrayIndexOutOfBoundsException.
	 */
	public double estimatedAngleP01(){
	    //looking for the max beam rssi
    	double beamPwd1=rssi[0];
    	double beamPwd2=-200;
    	int beamindex1=0;
    	int beamindex2=0;
    	double sum = 0;
    	int indexstorage = 0;
		double pwddiff = 0;
		
    	// Linear power of every received beam; it is the denominator of the measured power share.
    	sum += Math.pow(10.0, rssi[0]/10.0);
    	
    	if(!completed)
    		anglefind = Double.NaN;
    	
    	// rssi[0] seeds the maximum, so beam 0 wins only if no later beam is strictly stronger.
    	for (int i = 0; i < beamReceivedCount-1; i++) { 	
			sum += Math.pow(10.0, rssi[i+1]/10.0);
			if (rssi[i+1] > beamPwd1) {
				beamPwd1 = rssi[i+1];
				beamindex1 = i+1;
			}
		}
	    
	    double [][] BST = BeamStrengthTable;
	    
		if(beamindex1 == 0){   
    		
    		beamindex2 = beamindex1 + 1;        //only this two beams intersect angle index needs to be interpolated
        	beamPwd2 = rssi[beamindex2];
        	pwddiff = beamPwd1-beamPwd2;
        	indexstorage = 0;
        	
        	// Each step keeps row i+1 if it matches pwddiff at least as well as row i, so the
        	// result is the last step that did not get worse, not a global minimum.
        	for(int i = 0;i<mBeamMaxIndex[beamindex2];i++){
        		if(Math.abs(BST[i+1][beamindex1]-BST[i+1][beamindex2]-pwddiff)<=Math.abs(BST[i][beamindex1]-BST[i][beamindex2]-pwddiff)){
        			indexstorage = i + 1;
        		}        			
			}
        	// 100 times one minus the relative gap between the measured share of the two edge
        	// beams and the share trustableData expects at that row; an exact match gives 100.
        	trustvalue = 100*(1-Math.abs((Math.pow(10.0, rssi[beamindex1]/10.0)+Math.pow(10.0, rssi[beamindex1+1]/10.0))/sum - trustableData[indexstorage])/trustableData[indexstorage]);
        }
    	
    	else if(beamindex1 == 6){   //max beam rssi is 6
    		
    		beamindex2 = beamindex1 - 1;
        	beamPwd2 = rssi[beamindex2];
        	pwddiff = beamPwd1-beamPwd2;
        	indexstorage = mBeamMaxIndex[beamindex1];
        	
        	// Runs from beam 5's peak to the last row, so angles beyond beam 6's peak can be
        	// found.
        	for(int i = mBeamMaxIndex[beamindex2];i<(BeamStrengthTable.length-1);i++){
        		if(Math.abs(BST[i+1][beamindex1]-BST[i+1][beamindex2]-pwddiff)<=Math.abs(BST[i][beamindex1]-BST[i][beamindex2]-pwddiff)){
        			indexstorage = i + 1;
        		}        			
			}
        	trustvalue = 100*(1-Math.abs((Math.pow(10.0, rssi[beamindex1-1]/10.0)+Math.pow(10.0, rssi[beamindex1]/10.0))/sum - trustableData[indexstorage])/trustableData[indexstorage]);
        }  
        
        else if (rssi[beamindex1+1]>=rssi[beamindex1-1])   //bigger one
        {
        	// Middle beams take the stronger neighbour, the higher one on a tie, and count all
        	// three beams in the trust share.
        	beamindex2 = beamindex1 + 1;

        	beamPwd2 = rssi[beamindex2];
        	pwddiff = beamPwd1-beamPwd2;
        	indexstorage = mBeamMaxIndex[beamindex1];
        	
        	// Example: beam 1 strongest and pwddiff 1.0; beam1-beam2 table differences are 2.967,
        	// 1.669, 0.521, -0.548 at rows 11 to 14, so rows 12 then 13 are kept and indexstorage
        	// ends at 13.
        	for(int i = mBeamMaxIndex[beamindex1];i<mBeamMaxIndex[beamindex2];i++){
        		if(Math.abs(BST[i+1][beamindex1]-BST[i+1][beamindex2]-pwddiff)<=Math.abs(BST[i][beamindex1]-BST[i][beamindex2]-pwddiff)){
        			indexstorage = i + 1;
        		}        			
			}
            trustvalue = 100*(1-Math.abs((Math.pow(10.0, rssi[beamindex1-1]/10.0)+Math.pow(10.0, rssi[beamindex1]/10.0)+Math.pow(10.0, rssi[beamindex1+1]/10.0))/sum - trustableData[indexstorage])/trustableData[indexstorage]);
        }
        
        else if (rssi[beamindex1-1]>=rssi[beamindex1+1])
        {
        	beamindex2 = beamindex1 - 1;
        	beamPwd2 = rssi[beamindex2];
        	pwddiff = beamPwd1-beamPwd2;
        	indexstorage = mBeamMaxIndex[beamindex1-1];
        	
        	for(int i = mBeamMaxIndex[beamindex2];i<mBeamMaxIndex[beamindex1];i++){
        		if(Math.abs(BST[i+1][beamindex1]-BST[i+1][beamindex2]-pwddiff)<=Math.abs(BST[i][beamindex1]-BST[i][beamindex2]-pwddiff)){
        			indexstorage = i + 1;
        		}        			
			}
            trustvalue = 100*(1-Math.abs((Math.pow(10.0, rssi[beamindex1-1]/10.0)+Math.pow(10.0, rssi[beamindex1]/10.0)+Math.pow(10.0, rssi[beamindex1+1]/10.0))/sum - trustableData[indexstorage])/trustableData[indexstorage]);
        }
        
        // Rows 0 and 40 lack a neighbour on one side, so they skip interpolation.
        if(indexstorage!=0 && indexstorage!=(BeamStrengthTable.length - 1)){
        	
        // The product of the two gaps is at most zero only when pwddiff lies between this row's
        // and the next row's differences.
        if (((pwddiff-(BST[indexstorage][beamindex1]-BST[indexstorage][beamindex2]))*(pwddiff-(BST[indexstorage+1][beamindex1]-BST[indexstorage+1][beamindex2]))) <= 0)
            //checking crossing points
        	{
        		anglefind = indexstorage*3+3.0/((BST[indexstorage+1][beamindex1]-BST[indexstorage+1][beamindex2])-(BST[indexstorage][beamindex1]-BST[indexstorage][beamindex2]))*(pwddiff-(BST[indexstorage][beamindex1]-BST[indexstorage][beamindex2]));
        		// Truncates toward zero to three decimals.
        		anglefind=((int)(anglefind*1000))/1000.0;
            }
            else if (((pwddiff-(BST[indexstorage][beamindex1]-BST[indexstorage][beamindex2]))*(pwddiff-(BST[indexstorage-1][beamindex1]-BST[indexstorage-1][beamindex2]))) <= 0)
            {
            	// Continuing the example, 1.0 lies between rows 12 and 13, so this gives 39 -
            	// 3*(1.0-0.521)/(1.669-0.521), about 37.748, and after the shift about -22.25
            	// degrees.
            	anglefind = indexstorage*3-3.0/((BST[indexstorage][beamindex1]-BST[indexstorage][beamindex2])-(BST[indexstorage-1][beamindex1]-BST[indexstorage-1][beamindex2]))*(BST[indexstorage][beamindex1]-BST[indexstorage][beamindex2]-pwddiff);
            	anglefind=((int)(anglefind*1000))/1000.0;
    	    }
            else
            {
            	// No bracket on either side, so the row's own angle is used.
            	anglefind=indexstorage*3*1000/1000.0;
            }
        } 
        else
        {
        	anglefind=indexstorage*3*1000/1000.0;
        }

        // Maps row 0 to -60 degrees and row 40 to +60.
        anglefind -=60.0;
        completed = true;
        // Truncates toward zero, so 87.456 returns 87.45.
        return (int)(trustvalue*100)/100.0;
    }
	
    
    /**
     * Averages the summed linear power and converts to dB floored to 0.1: readings -50 and -60
     * average 5.5e-6, giving -52.6.
     */
    public void Done() {
        if (beamReceivedCount == 0) {
            totalPower = 0;
        } else {
            totalPower = Math.floor(100.0*Math.log10(totalPower/beamReceivedCount)) / 10.0;
        }
    }
    
    public static String powerToString(int rssi) {
    	// Exactly 0 is treated as no value and shown as a placeholder.
    	if(rssi==0) return "-XX dBm";
    	return Integer.toString(rssi) + " dBm";
    }
    
    public static String powerToString(double rssi) {
    	// At most one decimal, rounded half-even, with no trailing zero.
    	DecimalFormat df = new DecimalFormat("#.#");
    	if(rssi==0) return "-XX.X dBm";
		return df.format(rssi) + " dBm";
    }
    
    
    @Override
    public String toString() {
    	String resultStr = new String();
    	// Pads beam labels to two digits: E01, E02 and so on.
    	DecimalFormat df = new DecimalFormat("00");
    	resultStr = "MAC: " + MNDB.BSSID + "\n";
    	resultStr += "Power: " + powerToString(totalPower) + "\n";
    	for(int i=0;i<MNDB.NumberofBeams;i++){
    		resultStr += "E" + df.format(i+1) + ": " + powerToString(rssi[i]) + "\n";
    	}
        resultStr += "Theta: " + Double.toString(theta) + " deg\n";
        resultStr += "Phi: " + Double.toString(phi) + " deg\n";
    	return resultStr;
    }
    
    public String toTableListString() {
    	String resultStr = new String();
    	// One tab-separated row with the same fields as toString, ending in a tab.
    	resultStr = MNDB.BSSID + "\t";
    	resultStr += powerToString(totalPower) + "\t";
    	for(int i=0;i < this.MNDB.NumberofBeams; i++){
    		resultStr += powerToString(rssi[i]) + "\t";
    	}
        resultStr += Double.toString(theta) + "\t";
        resultStr += Double.toString(phi) + "\t";
    	return resultStr;
    }
    
    public boolean RegisterRSSI(double rssi_val, String SSID) {
    	int beamnum;

		// SSID carries the beam number as one or two decimal digits starting at 1; anything else,
		// or a number outside 1..NumberofBeams, returns false.
		if(SSID.length()>2) return false;
        try {
            beamnum = Integer.valueOf(SSID) - 1;
        } catch (NumberFormatException e) {
        	return false;
        }
        if((beamnum >= 0) && (beamnum < MNDB.NumberofBeams)){
        	long now = System.currentTimeMillis();
        	long timediff = now - timestamp[beamnum];
        	// The new reading's weight grows with time since this beam's last update and reaches 1
        	// at two seconds: after 500 ms k is 0.25, so old -60 and new -40 give -55.
        	double k = timediff/2000.0;
        	if(k>1.0f) k=1.0f;
        	rssi[beamnum] = (1.0f-k)*rssi[beamnum] + k*rssi_val;
        	timestamp[beamnum] = now;
        	// average in power domain and convert to db
        	totalPower += Math.pow(10.0f, rssi[beamnum]/10.0f);
        	// Each accepted reading counts, so repeats of one beam can reach NumberofBeams before
        	// every beam has reported.
        	beamReceivedCount++;
        	if (beamReceivedCount == MNDB.NumberofBeams){
        		completed = true;
        		if(MNDB.Type==MagicNodeDataBase.MN_P01){

        		}
        	}
        	return true;
        }
		return false;
	}
    
    /**
     * For each row, finds the strongest beam (a later column wins a tie) and stores the linear
     * power of that beam and its neighbours, one neighbour at beams 0 and 6, as a share of the
     * row's total over all seven beams.
     */
    public void CreateTrustData(){
    	for(int i=0;i<BeamStrengthTable.length;i++){
    		int temp1=0;
    		double temp2 = -Double.MAX_VALUE;
    		double sum=0;
    		for(int j=0;j<7;j++){
    			sum+=Math.pow(10.0, BeamStrengthTable[i][j]/10.0);
    			
    			if(BeamStrengthTable[i][j]>=temp2){
    				temp1=j;
    				temp2=BeamStrengthTable[i][j];
    			}
    		}
    		
    		if(temp1==0)
    			 trustableData[i] = (Math.pow(10.0, BeamStrengthTable[i][temp1]/10.0)+Math.pow(10.0, BeamStrengthTable[i][(temp1+1)]/10.0))/sum;
			else if(temp1==6)
	    		 trustableData[i] = (Math.pow(10.0, BeamStrengthTable[i][temp1]/10.0)+Math.pow(10.0, BeamStrengthTable[i][(temp1-1)]/10.0))/sum;
			else{
				 trustableData[i] = (Math.pow(10.0, BeamStrengthTable[i][(temp1-1)]/10.0)+Math.pow(10.0, BeamStrengthTable[i][temp1]/10.0)+Math.pow(10.0, BeamStrengthTable[i][(temp1+1)]/10.0))/sum;
			}	
    	}
    }
    
    /**
     * Relative gain in dB of seven beams (columns) at 41 angles 3 degrees apart (rows); each
     * column peaks at 0.
     */
    public static final double [][] BeamStrengthTable=
    {      
    	// RSSI test beam pattern
    	{-2.880376544,    -10.3886507,   -15.22088029,   -20.30708564,   -21.45859512,   -18.58081562,   -13.69454574},
		{-2.130754207,   -8.941970021,   -15.52147921,   -19.15329748,   -21.54123424,   -18.51524881,   -14.94109379},
		{-1.495070324,   -7.563470308,   -16.45436780,   -18.44692602,   -22.07354013,   -18.69404038,   -16.85706893},
		{-0.936430506,   -6.325472110,   -18.93890915,   -17.77718041,   -21.57748386,   -18.84800121,   -19.75583687},
		{-0.466630233,   -5.064240865,   -22.44038045,   -17.59175116,   -18.61844175,   -18.63931636,   -23.84561162},
		{-0.155156760,   -3.915531561,   -20.41936448,   -17.94678575,   -16.04793711,   -18.50319171,   -23.02767640},
		{0,   -2.880489586,   -16.60433695,   -18.61533592,   -13.78607121,   -18.46034242,   -20.82536996},
		{-0.064486306,   -1.928116884,   -12.56852166,   -19.02692175,   -12.14920330,   -18.47653503,   -17.92814049},
		{-0.382053600,   -1.157862664,   -9.315263771,   -17.54307450,   -10.80033723,   -18.41642709,   -15.57812630},
		{-1.102542709,   -0.557514111,   -6.686915781,   -14.63852513,   -10.02170220,   -18.28978414,   -14.04225322},
		{-2.288543151,   -0.204609544,   -4.649579731,   -11.71198731,   -9.627560335,   -18.50703780,   -13.27965452},
		{-4.009204130,               0,   -2.966685562,   -9.000051114,   -9.959588704,   -18.93352945,   -13.27862576},
		{-6.595763705,   -0.028310982,   -1.697361757,   -6.693318389,   -10.95781613,   -19.61291174,   -14.34319653},
		{-10.53889273,   -0.264574354,   -0.785601686,   -4.773662151,   -13.28713683,   -20.57592921,   -16.77095530},
		{-17.04312083,   -0.764808864,   -0.216587337,   -3.237994829,   -18.23966220,   -22.54638552,   -22.40478570},
		{-22.22022133,   -1.504768749,               0,   -1.969546617,   -23.80205491,   -25.20402924,   -20.97181294},
		{-14.67802683,   -2.561299712,   -0.152098667,   -1.067236922,   -15.31159073,   -28.63806359,   -16.21955506},
		{-11.19828397,   -3.971895317,   -0.735040351,   -0.447800342,   -9.708383026,   -25.79419975,   -12.36187627},
		{-9.672827110,   -5.805600640,   -1.772712562,   -0.088323068,   -6.258887652,   -19.53219193,   -9.726444213},
		{-9.382092464,   -8.004821998,   -3.303552084,               0,   -3.912021459,   -15.11050565,   -8.239823114},
		{-10.37406768,   -10.65422360,   -5.499085578,   -0.133403488,   -2.242195807,   -11.50144297,   -7.663895897},
		{-12.57231195,   -13.66673136,   -8.587511556,   -0.471323068,   -1.061255903,   -8.723957612,   -8.008382218},
		{-17.26692221,   -16.90409763,   -13.39176576,   -1.051182334,   -0.345681115,   -6.372664443,   -9.386136065},
		{-24.09968962,   -19.93729742,   -21.16658488,   -1.853426964,               0,   -4.461533342,   -12.54350170},
		{-18.02955905,   -21.64323496,   -21.66140729,   -2.920778656,   -0.003637021,   -2.977639869,   -19.66363417},
		{-12.95294214,   -21.82522176,   -16.23505376,    -4.18920490,   -0.360901427,   -1.837833506,   -17.62285726},
		{-10.23025414,   -21.34727341,   -13.90123530,   -5.736739898,   -1.065529877,   -1.002083144,   -10.68277734},
		{-8.726104929,   -20.44816233,   -13.01304335,   -7.477141726,   -2.100439035,   -0.439185546,   -6.557913513},
		{-8.180031357,   -19.36936488,   -13.32540811,   -9.448274817,   -3.460797997,   -0.134927624,   -3.940389176},
		{-8.401797603,   -18.72868233,   -14.37296288,   -11.52810282,   -5.221652895,               0,   -2.213030378},
		{-9.274739750,   -18.15506601,   -16.40667678,   -13.70046761,   -7.299349274,   -0.069582681,   -1.096228214},
		{-10.83989025,   -18.27538042,   -19.33235186,   -15.66267787,   -9.995988409,   -0.329471383,   -0.405211546},
		{-13.21397584,   -18.40937826,   -22.50023315,   -17.64357521,   -13.15642041,   -0.751605682,   -0.067143584},
		{-16.08565881,   -19.26667510,   -25.07235418,   -19.03285778,   -17.48517759,   -1.371661617,               0},
		{-16.94469993,   -20.47915094,   -23.08238384,   -20.53036779,   -23.33951421,   -2.083233838,   -0.178027294},
		{-15.50947532,   -22.00212326,   -19.56547758,   -21.91150389,   -25.59416777,   -2.964908209,   -0.588743288},
		{-13.18870651,   -23.82630033,   -17.34858855,   -22.57584495,   -21.86272001,   -3.964187043,   -1.117288228},
		{-11.08886077,   -24.93670645,   -15.98449067,   -23.48733076,   -19.37125924,   -5.089097341,   -1.810260171},
		{-9.387007082,   -24.36279738,   -15.22221481,   -24.59505455,   -17.98221216,   -6.371624840,   -2.611594906},
		{-8.215550565,   -22.62103401,   -14.81604177,   -25.15239716,   -17.17432852,   -7.730041116,   -3.614029080},
		{-7.466705870,   -20.40546122,   -14.80867698,   -26.31375858,   -16.81751761,   -9.259667346,   -4.672135387}
    };   

    /**
     * Declared after the table, so static initialisation can size it from the table's length.
     */
    private static double[] trustableData = new double[BeamStrengthTable.length];
}
