/*
 * Collects per-element power readings for one beacon and turns them into a bearing and an accuracy
 * score. addReading smooths each dBm reading into channelPowers and sums its linear power, setting
 * complete once every element has reported. averagePower then turns that sum into a mean in dBm,
 * and estimateAngle matches the strongest element and its louder neighbour against patternTable to
 * interpolate a bearing. patternTable, zeroRowIndex and weights are static and filled by the first
 * constructor call, so every instance shares them. reset clears the per-round state but keeps the
 * smoothed powers and their timestamps.
 */
package com.fenrovia.engine;

import java.text.DecimalFormat;

class AngleSample {
    /**
     * Time in milliseconds of each element's last reading, set to construction time at first;
     * addReading uses the gap to size its smoothing step.
     */
    private long[] lastUpdated;
    private boolean[] received; // which channels have reported since the last reset
    boolean complete = false; // set true when "channelCount" readings received
    /**
     * Supplies BSSID for output, NumberofBeams for the length of every per-element array, and
     * Type.
     */
    MagicNodeDataBase beacon; 
    /**
     * Set by estimateAngle as a table bearing shifted by -60 degrees, or NaN when it ran before
     * every element had reported.
     */
    double bearing;
    double accuracy = 0.0; // how accurate the bearing estimate is, in percent
    byte count; // keeps track of how many of "channelCount" samples have been received
    String text = new String();
    double[] channelPowers; // Power readings on each antenna element
    /**
     * While readings arrive this is a running sum of linear power, 10^(dBm/10); averagePower
     * overwrites it with a dBm value, so it must run once per round and only after the readings.
     */
    double power; // total power received on this sample
    double theta;
    double phi;
    boolean pending = true;
    boolean ready = false;
    boolean valid = false;
    static boolean tablesBuilt = false; // these only need to happen once
    static boolean trace = false;
    double lowerBound;
    double upperBound;
    double sumLinear;
    double scratch;
    static int[] scratchInts = new int[4];
    /**
     * For each of the seven columns, the row whose patternTable entry is exactly 0.0;
     * estimateAngle uses these rows as search bounds between adjacent elements.
     */
    static int[] zeroRowIndex = new int[7];
    
    /**
     * 41 rows by 7 columns, one column per element, with values treated as dB. estimateAngle maps
     * row r to bearing 3r - 60, so rows step by 3 degrees from -60 to +60, and each column reaches
     * 0.0 in exactly one row.
     */
    static final double[][] patternTable = { {-2.880376544, -10.3886507, -15.22088029, -20.30708564, -21.45859512, -18.58081562, -13.69454574	}, 
    									     {-2.130754207, -8.941970021, -15.52147921, -19.15329748, -21.54123424, -18.51524881, -14.94109379	}, 
    									     {-1.495070324, -7.563470308, -16.4543678, -18.44692602, -22.07354013, -18.69404038, -16.85706893	},
    									     {-0.936430506, -6.32547211, -18.93890915, -17.77718041, -21.57748386, -18.84800121, -19.75583687	},
    									     {-0.466630233, -5.064240865, -22.44038045, -17.59175116, -18.61844175, -18.63931636, -23.84561162	},
    									     {-0.15515676, -3.915531561, -20.41936448, -17.94678575, -16.04793711, -18.50319171, -23.0276764	},
    									     {0.0, -2.880489586, -16.60433695, -18.61533592, -13.78607121, -18.46034242, -20.82536996	},
    									     {-0.064486306, -1.928116884, -12.56852166, -19.02692175, -12.1492033, -18.47653503, -17.92814049	},
    									     {-0.3820536, -1.157862664, -9.315263771, -17.5430745, -10.80033723, -18.41642709, -15.5781263	},
    									     {-1.102542709, -0.557514111, -6.686915781, -14.63852513, -10.0217022, -18.28978414, -14.04225322	},
             								 {-2.288543151, -0.204609544, -4.649579731, -11.71198731, -9.627560335, -18.5070378, -13.27965452	},
             								 {-4.00920413, 0.0, -2.966685562, -9.000051114, -9.959588704, -18.93352945, -13.27862576	},
             								 {-6.595763705, -0.028310982, -1.697361757, -6.693318389, -10.95781613, -19.61291174, -14.34319653	},
             								 {-10.53889273, -0.264574354, -0.785601686, -4.773662151, -13.28713683, -20.57592921, -16.7709553	},
             								 {-17.04312083, -0.764808864, -0.216587337, -3.237994829, -18.2396622, -22.54638552, -22.4047857	},
             								 {-22.22022133, -1.504768749, 0.0, -1.969546617, -23.80205491, -25.20402924, -20.97181294	},
             								 {-14.67802683, -2.561299712, -0.152098667, -1.067236922, -15.31159073, -28.63806359, -16.21955506	},
             								 {-11.19828397, -3.971895317, -0.735040351, -0.447800342, -9.708383026, -25.79419975, -12.36187627	},
             								 {-9.67282711, -5.80560064, -1.772712562, -0.088323068, -6.258887652, -19.53219193, -9.726444213	},
             								 {-9.382092464, -8.004821998, -3.303552084, 0.0, -3.912021459, -15.11050565, -8.239823114	},
             								 {-10.37406768, -10.6542236, -5.499085578, -0.133403488, -2.242195807, -11.50144297, -7.663895897	},
             								 {-12.57231195, -13.66673136, -8.587511556, -0.471323068, -1.061255903, -8.723957612, -8.008382218	},
             								 {-17.26692221, -16.90409763, -13.39176576, -1.051182334, -0.345681115, -6.372664443, -9.386136065	},
             								 {-24.09968962, -19.93729742, -21.16658488, -1.853426964, 0.0, -4.461533342, -12.5435017	},
             								 {-18.02955905, -21.64323496, -21.66140729, -2.920778656, -0.003637021, -2.977639869, -19.66363417	},
             								 {-12.95294214, -21.82522176, -16.23505376, -4.1892049, -0.360901427, -1.837833506, -17.62285726	},
             								 {-10.23025414, -21.34727341, -13.9012353, -5.736739898, -1.065529877, -1.002083144, -10.68277734	},
                                             {-8.726104929, -20.44816233, -13.01304335, -7.477141726, -2.100439035, -0.439185546, -6.557913513	},
                                             {-8.180031357, -19.36936488, -13.32540811, -9.448274817, -3.460797997, -0.134927624, -3.940389176	},
                                             {-8.401797603, -18.72868233, -14.37296288, -11.52810282, -5.221652895, 0.0, -2.213030378		},
                                             {-9.27473975, -18.15506601, -16.40667678, -13.70046761, -7.299349274, -0.069582681, -1.096228214	},
                                             {-10.83989025, -18.27538042, -19.33235186, -15.66267787, -9.995988409, -0.329471383, -0.405211546	},
                                             {-13.21397584, -18.40937826, -22.50023315, -17.64357521, -13.15642041, -0.751605682, -0.067143584	},
             								 {-16.08565881, -19.2666751, -25.07235418, -19.03285778, -17.48517759, -1.371661617, 0.0	},
             								 {-16.94469993, -20.47915094, -23.08238384, -20.53036779, -23.33951421, -2.083233838, -0.178027294	},
             								 {-15.50947532, -22.00212326, -19.56547758, -21.91150389, -25.59416777, -2.964908209, -0.588743288	},
             								 {-13.18870651, -23.82630033, -17.34858855, -22.57584495, -21.86272001, -3.964187043, -1.117288228	},
             								 {-11.08886077, -24.93670645, -15.98449067, -23.48733076, -19.37125924, -5.089097341, -1.810260171	},
             								 {-9.387007082, -24.36279738, -15.22221481, -24.59505455, -17.98221216, -6.37162484, -2.611594906	},
             								 {-8.215550565, -22.62103401, -14.81604177, -25.15239716, -17.17432852, -7.730041116, -3.61402908	},
             								 {-7.46670587, -20.40546122, -14.80867698, -26.31375858, -16.81751761, -9.259667346, -4.672135387	},};
    
       
    /**
     * Per row, the share of total linear power held by that row's peak column and its direct
     * neighbours; estimateAngle compares the measured share against it to score accuracy.
     */
    private static double weights[] = new double[patternTable.length];
    
       
    /**
     * For each row it sums 10^(x/10) over all seven columns, then divides the sum over the peak
     * column and its one or two neighbours by that total. The local nominalRow holds a column
     * index here, and a tie for the peak goes to the later column because of >=. Example: in row 6
     * column 0 is 0.0, so only columns 0 and 1 form the numerator, 1 + 0.515, over a total of
     * about 1.615, giving a weight near 0.94.
     */
    void computeWeights() {
        double nom = 0;
        double denom = 0;
        int nominalRow = 0;
        double max = -Double.MAX_VALUE;
        
        for (int row = 0; row < patternTable.length; row++) {
            denom = 0;
            max = -Double.MAX_VALUE;

            for (int antenna = 0; antenna < 7; antenna++ ) {
                denom += Math.pow(10, (patternTable[row][antenna]/10.0));
                if (patternTable[row][antenna] >= max) {
                    max = patternTable[row][antenna];
                    nominalRow = antenna;
                }
            }
            if (nominalRow == 0) {  // one to right
                nom = Math.pow(10,(patternTable[row][nominalRow]/10.0)) + Math.pow(10,(patternTable[row][nominalRow + 1]/10.0));
            } else if (nominalRow == 6) { // one to left
                nom = Math.pow(10,(patternTable[row][nominalRow]/10.0)) + Math.pow(10,(patternTable[row][nominalRow - 1]/10.0));
            } else {
                nom = Math.pow(10,(patternTable[row][nominalRow - 1]/10.0)) + Math.pow(10,(patternTable[row][nominalRow]/10.0)) + Math.pow(10,(patternTable[row][nominalRow + 1]/10.0));
            }
            weights[row] = nom / denom;
        }       
    }
    
    String getMac() {
        return beacon.BSSID;
    }
    
    /**
     * Builds the shared tables on first use, then sizes the per-element arrays from
     * beacon.NumberofBeams. Each element starts at -100.0 dBm stamped with the current time, so
     * how far the first reading moves it depends on how long after construction it arrives.
     */
    AngleSample(MagicNodeDataBase beacon) {
    	
        if (!tablesBuilt) {
            buildZeroIndex();
            tablesBuilt = true;
        	this.computeWeights();
        	
        }
        this.beacon = beacon;
        
        channelPowers = new double[this.beacon.NumberofBeams];
        lastUpdated = new long[this.beacon.NumberofBeams];
        received = new boolean[this.beacon.NumberofBeams];
    	
        for (int i=0; i<this.beacon.NumberofBeams; i++) {
            channelPowers[i] = -100.0;
            lastUpdated[i] = (System.currentTimeMillis());
        }
        count = 0;
    }

    void reset() { // make any beacon object ready to get fresh angle readings
        count = 0;
        power = 0.0;
        accuracy = 0.0;
        pending = false;
        ready = false;
        complete = false;
        // A fresh array restarts the distinct-element tally; channelPowers and lastUpdated are
        // kept so smoothing continues across rounds.
        received = new boolean[beacon.NumberofBeams];
    }
    
    /**
     * If a column had several 0.0 entries the last row would win, and a column with none would
     * keep row 0.
     */
    void buildZeroIndex() {
        for (int column = 0; column < 7 ; column++) {
            for (int row = 0; row < patternTable.length; row++) {
                if (patternTable[row][column] == 0.0) {
                    zeroRowIndex[column] = row;
                }
            }
        }
    }
    
    /**
     * Zero is treated as no reading and shown as a placeholder; any other value prints as-is, so
     * -67 gives -67 dBm.
     */
    static String formatIntDbm(int theDbm) {
        String returnString;
        if (theDbm == 0) {
            returnString = "-XX dBm";
        } else {
            returnString = Integer.toString(theDbm) + " dBm";
        }
        return returnString;
    }
    
    /**
     * Rounds to at most one decimal using the default locale's symbols, so -54.37 gives -54.4 dBm
     * and -60.0 gives -60 dBm; exactly 0.0 prints the placeholder.
     */
    static String formatDbm(double theDbm) {
        DecimalFormat f = new DecimalFormat("#.#");
        String returnString;
        if (theDbm == 0.0) {
            returnString = "-XX.X dBm";
        } else {
            returnString = f.format(theDbm) + " dBm";
        }
        return returnString;
    }
    
    /**
     * Element labels are 1-based and zero-padded to two digits, E01 to E07 for seven elements;
     * power prints as stored, so it reads as dBm only after averagePower.
     */
    @Override
    public String toString() {
        String londonTimeString = new String();
        DecimalFormat f = new DecimalFormat("00");
        
        londonTimeString = "MAC: " + beacon.BSSID + "\n" ;
        londonTimeString += "Power: " + formatDbm(power)+ "\n";
        for (int i = 0; i<beacon.NumberofBeams; i++){
            londonTimeString += "E" + f.format(i+1) + ": " + formatDbm(channelPowers[i]) + "\n";
        }
        
        londonTimeString += "Theta: " + Double.toString(theta) + " deg\n";
        londonTimeString += "Phi: " + Double.toString(phi) + " deg\n";

        return londonTimeString;
    }
    
    /**
     * Holds the same fields as toString on one tab-separated line, with a tab after every field
     * including the last.
     */
    String toTabLine() {
        String tabs = new String();
        
        tabs = beacon.BSSID + "\t";
        tabs += formatDbm(power)+ "\t";
        for (int i = 0; i<beacon.NumberofBeams; i++){
            tabs += formatDbm(channelPowers[i]) + "\t";
        }
        
        tabs += Double.toString(theta) + "\t";
        tabs += Double.toString(phi) + "\t";
        
        return tabs;
    }
    
    /**
     * Returns false without changing state when channel is longer than two characters, not an
     * integer, or outside 1..NumberofBeams. Otherwise the stored value moves toward the reading by
     * elapsed ms / 2000, capped at 1. For example, 500 ms after the last update with -60 stored
     * and -50 read gives 0.75*-60 + 0.25*-50 = -57.5; after 2000 ms or more the reading replaces
     * the stored value.
     */
    boolean addReading(double power, String channel){ 
        int channelNumber;
        long now;
        double smoothingFactor;
        
        if (channel.length() > 2) {
            return false;
        }
        try {
            // Channel text is 1-based, so 0 or a negative value fails the range check below.
            channelNumber = Integer.valueOf(channel).intValue()-1;
        } catch (NumberFormatException e) {
            return false;
        }
        if ((channelNumber < 0) || (channelNumber >= beacon.NumberofBeams)){
            return false;
        }
        now = System.currentTimeMillis();
        smoothingFactor = ((double) (now-lastUpdated[channelNumber]))/2000.0;
        
        if (smoothingFactor > 1.0) smoothingFactor = 1.0;
        
        channelPowers[channelNumber] = ((1.0-smoothingFactor) * channelPowers[channelNumber]) + (smoothingFactor * power);
        lastUpdated[channelNumber] = now;
        
        // Adds the smoothed value, not the raw reading, in linear units; the field needs this
        // because the parameter has the same name.
        this.power += Math.pow(10,(channelPowers[channelNumber]/10.0)); // add to total power
        // Only the first reading from an element in a round raises count, so repeated readings
        // from one element never complete the round.
        if (!received[channelNumber]) {
            received[channelNumber] = true;
            count++;
        }
        if (count == beacon.NumberofBeams) {
             complete = true;
            if(beacon.Type == MagicNodeDataBase.MN_P01) { // if we're a T2 Beacon
                
            }
        }
        return true;
    }
    
    void averagePower() { // this only has real value right after 
                            // power is totaled in averages and no other quantities
        if (count == 0) {
            power = 0;
        } else {
            // Takes the mean of the linear sum, then 10*log10 rounded down to 0.1 dB: a sum of
            // 2e-6 over count 2 gives log10(1e-6) = -6, and floor(-600)/10 = -60.0.
            power = Math.floor(100.0*(Math.log10(power/count)))/10.0; // regular mean of mW values - change to log
        }
    }
    
    /**
     * Returns the accuracy percent truncated to two decimals and sets bearing as a side effect;
     * before every element has reported it sets bearing to NaN and returns 0.0. It assumes seven
     * elements, since the branches treat antenna 6 as the last and read patternTable's seven
     * columns.
     */
    double estimateAngle(){
        int strongestAntenna = 0;
        int nextAntenna = 0, nominalRow = 0;
        double max = channelPowers[0];
        double delta = 0;
        double totalPower=Math.pow(10,(channelPowers[0]/10.0));
        double power = -200;
        
       
        if(!complete) {
            bearing = Double.NaN;
            return 0.0;
        }
        
        // With complete set, count equals NumberofBeams, so this walks elements 1 to count-1;
        // strict > keeps the lower index on a tie.
        for (int i=0; i<count-1; i++){
            totalPower += Math.pow(10,(channelPowers[i+1]/10.0));
            if (channelPowers[i+1] > max) {
                    max = channelPowers[i+1];
                    strongestAntenna = i+1;
            }
        }

        // Local alias of patternTable that shadows the theta field, which this method leaves
        // unchanged.
        double theta[][] = patternTable;

        if (strongestAntenna == 0) {  // one to right
            nextAntenna = strongestAntenna + 1;
            // delta is how many dB the strongest element beats its neighbour by; each search below
            // looks for the row whose difference in the same two columns is nearest to it.
            delta = max - channelPowers[nextAntenna];
            // evaluate bs between the two
            for (int row = 0; row < zeroRowIndex[nextAntenna]; row++) {
                // nominalRow moves to row+1 whenever that row is at least as close as the row
                // before it, so when the differences change monotonically over the range the scan
                // ends on the closest row.
                if (Math.abs(theta[row+1][strongestAntenna] - theta[row+1][nextAntenna] - delta) <= Math.abs(theta[row][strongestAntenna] - theta[row][nextAntenna] - delta)) {
                    nominalRow = row + 1; //find row index for closest match
                }
            }
            // Compares the measured share of total linear power held by the strongest pair with
            // weights[nominalRow]: a share 10% above or below the table weight scores 90, and a
            // large miss can go negative.
            accuracy = 100.0* ( 1 - Math.abs((Math.pow(10,(channelPowers[strongestAntenna]/10.0)) + Math.pow(10,(channelPowers[strongestAntenna + 1]/10.0)))/totalPower - weights[nominalRow]) / weights[nominalRow]);
        } else if (strongestAntenna == 6) { // one to left
            nextAntenna = strongestAntenna - 1;
            delta = max - channelPowers[nextAntenna];
            // evaluate bs between the two
            nominalRow = zeroRowIndex[strongestAntenna];
            for (int row = zeroRowIndex[nextAntenna]; row < patternTable.length - 1; row++) {
                if (Math.abs(theta[row+1][strongestAntenna] - theta[row+1][nextAntenna] - delta) <= Math.abs(theta[row][strongestAntenna] - theta[row][nextAntenna] - delta)) {
                        nominalRow = row+1;
                }
            }
            accuracy = 100.0* ( 1 - Math.abs((Math.pow(10,(channelPowers[strongestAntenna - 1]/10.0)) + Math.pow(10,(channelPowers[strongestAntenna]/10.0)))/totalPower - weights[nominalRow]) / weights[nominalRow]);
        } else {
            // Picks the louder neighbour, the right one on a tie, and searches only the rows
            // between the two elements' peak rows.
            if (channelPowers[strongestAntenna + 1] >= channelPowers[strongestAntenna - 1]) {
                nextAntenna = strongestAntenna+1;
                delta = max - channelPowers[nextAntenna];
                nominalRow = zeroRowIndex[strongestAntenna];
                for(int row = zeroRowIndex[strongestAntenna]; row < zeroRowIndex[nextAntenna]; row++) {
                    if(Math.abs(theta[row+1][strongestAntenna] - theta[row+1][nextAntenna] - delta) <= Math.abs(theta[row][strongestAntenna] - theta[row][nextAntenna] - delta)) {
                        nominalRow = row+1; //find row index for closest match
                    }    
                }
                // The share here uses the strongest element and both its neighbours, the same
                // three-column form computeWeights uses for interior peaks.
                accuracy = 100.0* ( 1 - Math.abs((Math.pow(10,(channelPowers[strongestAntenna-1]/10.0)) + Math.pow(10,(channelPowers[strongestAntenna]/10.0)) + Math.pow(10,(channelPowers[strongestAntenna+1]/10.0)))/totalPower - weights[nominalRow]) / weights[nominalRow]);
            } else if (channelPowers[strongestAntenna - 1] >= channelPowers[strongestAntenna + 1]) {
                nextAntenna = strongestAntenna - 1;
                delta = max - channelPowers[nextAntenna];
                nominalRow = zeroRowIndex[strongestAntenna-1];
                for (int row = zeroRowIndex[nextAntenna]; row < zeroRowIndex[strongestAntenna]; row++) {
                    if (Math.abs(theta[row+1][strongestAntenna] - theta[row+1][nextAntenna] - delta) <= Math.abs(theta[row][strongestAntenna] - theta[row][nextAntenna] - delta)) {
                            nominalRow = row+1;
                    }    
                }
                accuracy = 100.0* ( 1 - Math.abs((Math.pow(10,(channelPowers[strongestAntenna-1]/10.0)) + Math.pow(10,(channelPowers[strongestAntenna]/10.0)) + Math.pow(10,(channelPowers[strongestAntenna+1]/10.0)))/totalPower - weights[nominalRow]) / weights[nominalRow]);
            }          
        }

        // At the first or last row there is no row on both sides to interpolate with, so the
        // bearing is the row times 3.
        if((nominalRow == 0) || (nominalRow == (patternTable.length-1))) { // if the nominal case is outside of the look up table
                bearing = (nominalRow*3)*1000/1000.0;
        } else if ( (delta - (theta[nominalRow][strongestAntenna] - theta[nominalRow][nextAntenna]))*(delta - (theta[nominalRow+1][strongestAntenna] - theta[nominalRow+1][nextAntenna]))  <= 0) { //if deltas cross between current and next record
                bearing = nominalRow*3 + 3.0/(theta[nominalRow+1][strongestAntenna] - theta[nominalRow+1][nextAntenna] - (theta[nominalRow][strongestAntenna] - theta[nominalRow][nextAntenna]))*(delta - (theta[nominalRow][strongestAntenna] - theta[nominalRow][nextAntenna]));
                // The int cast truncates toward zero and keeps three decimals, so 61.5678 becomes
                // 61.567.
                bearing = (int) (bearing*1000)/1000.0;
        } else if ( (delta - (theta[nominalRow][strongestAntenna] - theta[nominalRow][nextAntenna]))*(delta - (theta[nominalRow-1][strongestAntenna] - theta[nominalRow-1][nextAntenna]))  <= 0) { //if deltas cross between current and previous record
                bearing = nominalRow*3 - 3.0/((theta[nominalRow][strongestAntenna] - theta[nominalRow][nextAntenna]) - (theta[nominalRow-1][strongestAntenna] - theta[nominalRow-1][nextAntenna]))*((theta[nominalRow][strongestAntenna] - theta[nominalRow][nextAntenna]) - delta);
                bearing = (int) (bearing*1000)/1000.0;
        } else { //if deltas do not cross between current and neighbor records
                bearing = (nominalRow*3)*1000/1000.0;
        }
           

        // Shifts the result so row 0 is -60, row 20 is 0 and row 40 is +60 degrees; the 61.5
        // example becomes 1.5.
        bearing = -60.0 + bearing;
        complete = true;
        
        // Truncates rather than rounds, so 87.6549 becomes 87.65.
        return (int) (accuracy*100.0)/100.0;  //return accuracy as a percentage
    }

}
