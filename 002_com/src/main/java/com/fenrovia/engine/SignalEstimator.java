package com.fenrovia.engine;

import java.text.DecimalFormat;

class SignalEstimator {
	static boolean enabled=false;

	// Statics for the precomputed theta lookup tables
	static int[] slotCounts=new int[4];
	/**
	 * There is one entry per column of powerTable, holding the last row where that column is
	 * exactly 0.
	 */
	static int[] zeroRows=new int[7];						// Indexes of the rows containing a zero estimate for theta - one for each element
	static boolean tablesReady=false;							// Set to true once zero rows have been estimated

	String label=new String(); 						// Label of this estimator
	double totalPower; 							// Estimated relative power
	byte sampleCount;								// The number of samples that have been collected so far

	BeaconInfo node;								// The node to perform estimation on

	double[] elementPowers;							// The amplitude from each element in dBm, low-pass filtered to get rid of short term fluctuations
	private long[] lastUpdateTimes;					// The time in ms when the amplitudes above were last updated
	boolean fullySampled=false;					// Set to true once a sample has been collected from each element connected to the beacon

	double theta;									// Theta, in degrees
	double phi;										// Phi, in degrees
	double position;								// Estimated position from the table, centred on zero



	double errorPercent=0;							// The error percentage for the antenna estimation

	boolean needsReset=true;						// Whether this estimator thinks it needs to be reset

	boolean locked=false;							// Whether the contact is currently locked

	boolean active=false;							// Whether this estimator is active

	double spareOne;								// Spares for potential later use.
	double spareTwo;
	double spareThree;
	double spareFour;

	/**
	 * Rows are 3 degree steps. Each column reaches exactly 0 at a single row, and computeZeroRows
	 * and the row search depend on that.
	 */
	static final double[][] powerTable= {	{-2.880376544, -10.3886507, -15.22088029, -20.30708564, -21.45859512, -18.58081562, -13.69454574}, 
								{-2.130754207, -8.941970021, -15.52147921, -19.15329748, -21.54123424, -18.51524881, -14.94109379},
								{-1.495070324, -7.563470308, -16.4543678, -18.44692602, -22.07354013, -18.69404038, -16.85706893},
								{-0.936430506, -6.32547211, -18.93890915, -17.77718041, -21.57748386, -18.84800121, -19.75583687},
								{-0.466630233, -5.064240865, -22.44038045, -17.59175116, -18.61844175, -18.63931636, -23.84561162},
								{-0.15515676, -3.915531561, -20.41936448, -17.94678575, -16.04793711, -18.50319171, -23.0276764},
								{0, -2.880489586, -16.60433695, -18.61533592, -13.78607121, -18.46034242, -20.82536996},
								{-0.064486306, -1.928116884, -12.56852166, -19.02692175, -12.1492033, -18.47653503, -17.92814049},
								{-0.3820536, -1.157862664, -9.315263771, -17.5430745, -10.80033723, -18.41642709, -15.5781263},
								{-1.102542709, -0.557514111, -6.686915781, -14.63852513, -10.0217022, -18.28978414, -14.04225322},
								{-2.288543151, -0.204609544, -4.649579731, -11.71198731, -9.627560335, -18.5070378, -13.27965452},
								{-4.00920413, 0, -2.966685562, -9.000051114, -9.959588704, -18.93352945, -13.27862576},
								{-6.595763705, -0.028310982, -1.697361757, -6.693318389, -10.95781613, -19.61291174, -14.34319653},
								{-10.53889273, -0.264574354, -0.785601686, -4.773662151, -13.28713683, -20.57592921, -16.7709553},
								{-17.04312083, -0.764808864, -0.216587337, -3.237994829, -18.2396622, -22.54638552, -22.4047857},
								{-22.22022133, -1.504768749, 0, -1.969546617, -23.80205491, -25.20402924, -20.97181294},
								{-14.67802683, -2.561299712, -0.152098667, -1.067236922, -15.31159073, -28.63806359, -16.21955506},
								{-11.19828397, -3.971895317, -0.735040351, -0.447800342, -9.708383026, -25.79419975, -12.36187627},
								{-9.67282711, -5.80560064, -1.772712562, -0.088323068, -6.258887652, -19.53219193, -9.726444213},
								{-9.382092464, -8.004821998, -3.303552084, 0, -3.912021459, -15.11050565, -8.239823114},
								{-10.37406768, -10.6542236, -5.499085578, -0.133403488, -2.242195807, -11.50144297, -7.663895897},
								{-12.57231195, -13.66673136, -8.587511556, -0.471323068, -1.061255903, -8.723957612, -8.008382218},
								{-17.26692221, -16.90409763, -13.39176576, -1.051182334, -0.345681115, -6.372664443, -9.386136065},
								{-24.09968962, -19.93729742, -21.16658488, -1.853426964, 0, -4.461533342, -12.5435017},
								{-18.02955905, -21.64323496, -21.66140729, -2.920778656, -0.003637021, -2.977639869, -19.66363417},
								{-12.95294214, -21.82522176, -16.23505376, -4.1892049, -0.360901427, -1.837833506, -17.62285726},
								{-10.23025414, -21.34727341, -13.9012353, -5.736739898, -1.065529877, -1.002083144, -10.68277734},
								{-8.726104929, -20.44816233, -13.01304335, -7.477141726, -2.100439035, -0.439185546, -6.557913513},
								{-8.180031357, -19.36936488, -13.32540811, -9.448274817, -3.460797997, -0.134927624, -3.940389176},
								{-8.401797603, -18.72868233, -14.37296288, -11.52810282, -5.221652895, 0, -2.213030378},
								{-9.27473975, -18.15506601, -16.40667678, -13.70046761, -7.299349274, -0.069582681, -1.096228214},
								{-10.83989025, -18.27538042, -19.33235186, -15.66267787, -9.995988409, -0.329471383, -0.405211546},
								{-13.21397584, -18.40937826, -22.50023315, -17.64357521, -13.15642041, -0.751605682, -0.067143584},
								{-16.08565881, -19.2666751, -25.07235418, -19.03285778, -17.48517759, -1.371661617, 0},
								{-16.94469993, -20.47915094, -23.08238384, -20.53036779, -23.33951421, -2.083233838, -0.178027294},
								{-15.50947532, -22.00212326, -19.56547758, -21.91150389, -25.59416777, -2.964908209, -0.588743288},
								{-13.18870651, -23.82630033, -17.34858855, -22.57584495, -21.86272001, -3.964187043, -1.117288228},
								{-11.08886077, -24.93670645, -15.98449067, -23.48733076, -19.37125924, -5.089097341, -1.810260171},
								{-9.387007082, -24.36279738, -15.22221481, -24.59505455, -17.98221216, -6.37162484, -2.611594906},
								{-8.215550565, -22.62103401, -14.81604177, -25.15239716, -17.17432852, -7.730041116, -3.61402908},
								{-7.46670587, -20.40546122, -14.80867698, -26.31375858, -16.81751761, -9.259667346, -4.672135387}
		};							// The returned amplitude in dBm from each element relative to theta

	private static double[] rowWeights=new double[powerTable.length];		// Share of the strongest element and its neighbours in each row's total power - used for the error estimate



	// Constructor, specifying a particular beacon to estimate
	SignalEstimator(BeaconInfo ba) {

		// The tables are static and filled once, by the first estimator built.
		if (!tablesReady) {
			computeZeroRows();
			tablesReady=true;
			computeRowWeights();
		}

		node=ba;

		// Reset everything

		elementPowers=new double[node.channel];
		lastUpdateTimes=new long[node.channel];

		for (int i=0; i<node.channel; i++) {
			// -100 is the starting level each element is blended from until samples arrive.
			elementPowers[i]=-100;
			lastUpdateTimes[i]=System.currentTimeMillis();
		}


		sampleCount=0;
	}




	// Format an integer dBm amplitude as a String, assuming 0 is used to represent no signal
	static String formatDbmInt(int in) {

		if (in==0) return "-XX dBm";

		return Integer.toString(in) + " dBm";
	}


	// Format a double dBm amplitude as a String, assuming 0 is used to represent no signal
	static String formatDbm(double in) {

		// "#.#" drops a trailing zero, so -30.0 prints as -30.
		DecimalFormat myFormatter = new DecimalFormat("#.#");
		String power;

		// Exactly 0 means no signal, so a real 0 dBm reading cannot be shown.
		if (in==0)
			return "-XX.X dBm";
		else {
			power=myFormatter.format(in);
			power+=" dBm";
		}

		return power;

	}



	// Precompute the weighting to apply to the error correction of each row
	void computeRowWeights() {

		int maxIndex;
		double maxVal, sumOfDivs;

		for (int i=0; i<powerTable.length; i++) {				// Each row

			// Find the biggest amplitude among this theta
			maxIndex=0;
			maxVal=-Double.MAX_VALUE;
			sumOfDivs=0;


			for (int j=0; j<powerTable[0].length; j++) {			// Each element

				sumOfDivs += Math.pow(10, powerTable[i][j]/10);

				// Using >= means a tie for the maximum goes to the later column. This differs from
				// computeEstimate, where the earlier one wins.
				if (powerTable[i][j]>=maxVal) {
					maxVal = powerTable[i][j];
					maxIndex = j;
				}
			}

			// The edge columns have only one neighbour, so two elements are summed there.
			// Otherwise three are summed. Row 6 peaks at column 0, giving (1+0.515)/1.615, about
			// 0.94.
			if (maxIndex==0) rowWeights[i] = (Math.pow(10,powerTable[i][maxIndex]/10) + Math.pow(10, powerTable[i][maxIndex+1]/10))/sumOfDivs;
			else if (maxIndex==powerTable[0].length-1) rowWeights[i] = (Math.pow(10,powerTable[i][maxIndex]/10) + Math.pow(10, powerTable[i][maxIndex-1]/10))/sumOfDivs;
			else rowWeights[i] = (Math.pow(10, powerTable[i][maxIndex-1]/10) + Math.pow(10,powerTable[i][maxIndex]/10) + Math.pow(10, powerTable[i][maxIndex+1]/10))/sumOfDivs;


			}

		}




	String getMac() {
		return node.macAddress;
	}


	// Reset statistics
	void reset() {
		sampleCount=0;
		totalPower=0;
		errorPercent=0;
		needsReset=false;
		locked=false;
		fullySampled=false;
	}


	// Locate indexes of theta rows for which amplitude is zero - do this by going from top to bottom and saving the index whenever an estimate is exactly zero.
	void computeZeroRows() {

		for (int i=0; i<powerTable[0].length; i++)
			for (int j=0; j<powerTable.length; j++)
				if (powerTable[j][i]==0) zeroRows[i]=j;

	}




	// Return information about this Estimator
	@Override
	public String toString() {
		String returnStr=new String();
		// Element numbers print as two digits, such as E01.
		DecimalFormat df = new DecimalFormat("00");

		returnStr = "MAC: " + node.macAddress + "\n";
		returnStr += "Power: " + formatDbm(totalPower) + "\n";

		for (int i=0; i<node.channel; i++)
			returnStr += "E" + df.format(i+1) + ": " + formatDbm(elementPowers[i]) + "\n";

		returnStr += "Theta: " + Double.toString(theta) + " deg\n";
		returnStr += "Phi: " + Double.toString(phi) + " deg\n";


		return returnStr;
	}


	// Return the properties of this estimator as a tab-delimited string.
	String toTabLine() {
		String returnStr=new String();

		returnStr = node.macAddress + "\t";

		returnStr += formatDbm(totalPower) + "\t";

		for (int i=0; i<node.channel; i++)
			returnStr += formatDbm(elementPowers[i]) + "\t";

		returnStr += Double.toString(theta) + "\t";
		returnStr += Double.toString(phi) + "\t";

		return returnStr;
	}


	// Add a sample
	// Returns true if success
	boolean addSample(double power, String channel) {
		int collector;
		double deltaT, weight;
		long currentTime;

		// Only one- or two-character labels are parsed. Labels are 1-based, so "0" and negatives
		// fall outside the range after the decrement.
		if (channel.length()>2) return false;

		try {
			collector = Integer.valueOf(channel);
		} catch (java.lang.NumberFormatException e) {
			return false;
		}

		collector--;

		if (collector<0 || collector>=node.channel) return false;


			currentTime=System.currentTimeMillis();

			deltaT=currentTime-lastUpdateTimes[collector];

			// The weight of the new sample grows with the time since the last update. After 500 ms
			// the result is 0.75*old + 0.25*new. The first sample is measured from construction
			// against the starting -100, so -40 after 1 s gives -70.
			deltaT=deltaT/2000;			// Weight completely based on new measurements after 2 sec

			if (deltaT>1) deltaT=1;

			weight=deltaT;

			elementPowers[collector] = (1-weight)*elementPowers[collector] + weight*power;
			lastUpdateTimes[collector] = currentTime;

			// The filtered value is accumulated, not the raw sample, as linear power.
			// computeAverage converts the sum back to dBm.
			totalPower+=Math.pow(10, elementPowers[collector]/10);		// convert from db scale to linear



		sampleCount++;

		// This is set once the number of accepted samples equals node.channel, whichever elements
		// they came from. sampleCount is a byte, so it wraps past 127.
		if (sampleCount==node.channel) {
			fullySampled=true;

			int kind=node.kind;			// Beacon kind, read but not used
		}

		return true;
	}

	// Compute the averages/final values for a cycle
	void computeAverage() {

		if (sampleCount==0) totalPower=0;
		else totalPower=Math.floor(Math.log10(totalPower/sampleCount)*100)/10.0;		// Convert RSSI back to a dbm scale

	}


	// Estimate the position from the element powers and return the error percentage
	double computeEstimate() {

		int chosenRow = 0;
		int firstIndex = 0, secondIndex = 0;
		double selectedEstimate=0, sumOf3s=0, maxVal;


	// Find the strongest element and sum the sampled amplitudes on a linear scale
	maxVal=elementPowers[0];
	firstIndex=0;
	secondIndex=0;
	sumOf3s=Math.pow(10,elementPowers[0]/10);
	
	if (!fullySampled) position=Double.NaN;


	for (int i=0; i<elementPowers.length-1; i++) {

		sumOf3s+=Math.pow(10,elementPowers[i+1]/10);

		// Because the test is strict, the earliest element wins a tie for the strongest.
		if (elementPowers[i+1]>maxVal) {
			maxVal = elementPowers[i+1];
			firstIndex = i+1;


		}
	}

	if (firstIndex==0) {
		selectedEstimate = maxVal-elementPowers[1];
		secondIndex=1;

		// chosenRow ends on the last row in the range whose table difference misses the measured
		// difference by no more than the row above it did. Ties therefore move towards later rows.
		for (int i=0; i<zeroRows[secondIndex]; i++)
				if (Math.abs(powerTable[i+1][firstIndex] - powerTable[i+1][secondIndex] - selectedEstimate) <= 
					Math.abs(powerTable[i][firstIndex] - powerTable[i][secondIndex] - selectedEstimate))
											chosenRow=i+1;

		// The share of linear power in the chosen elements is compared with rowWeights for the
		// row. For a share of 0.85 against a weight of 0.94, this gives (1-0.09/0.94)*100, about
		// 90.4. A large enough mismatch makes it negative.
		errorPercent = (1-Math.abs( ((Math.pow(10, elementPowers[firstIndex]/10)+Math.pow(10, elementPowers[secondIndex]/10))/sumOf3s-rowWeights[chosenRow])/rowWeights[chosenRow])) * 100;
	}
	else if (firstIndex==powerTable[0].length-1) {
		selectedEstimate = maxVal-elementPowers[firstIndex-1];
		secondIndex=firstIndex-1;

		chosenRow=zeroRows[firstIndex];

		for (int i=zeroRows[secondIndex]; i<powerTable.length-1; i++)
				if (Math.abs(powerTable[i+1][firstIndex] - powerTable[i+1][secondIndex] - selectedEstimate) <=
					Math.abs(powerTable[i][firstIndex] - powerTable[i][secondIndex] - selectedEstimate))
											chosenRow=i+1;

		errorPercent = (1-Math.abs( ((Math.pow(10, elementPowers[secondIndex]/10)+Math.pow(10, elementPowers[firstIndex]/10))/sumOf3s-rowWeights[chosenRow])/rowWeights[chosenRow])) * 100;
	}
	else {						// No matter which element is biggest, we always need to find the second one for the difference comparison.  See if next element is larger or previous.
		// When both neighbours are equal, the higher-index neighbour is used.
		if (elementPowers[firstIndex+1]>=elementPowers[firstIndex-1]) {

			secondIndex=firstIndex+1;

			selectedEstimate = maxVal-elementPowers[secondIndex];

			// Find the row in the table for which the difference is smallest

			chosenRow=zeroRows[firstIndex];

			// The search runs only between the zero rows of the two chosen columns. Those rows
			// increase with the column index, so the range is never reversed.
			for (int i=zeroRows[firstIndex]; i<zeroRows[secondIndex]; i++) {
				if (Math.abs(powerTable[i+1][firstIndex] - powerTable[i+1][secondIndex] - selectedEstimate) <= 
					Math.abs(powerTable[i][firstIndex] - powerTable[i][secondIndex] - selectedEstimate))
											chosenRow=i+1;
			}

			errorPercent = (1-Math.abs( ((Math.pow(10, elementPowers[firstIndex-1]/10)+Math.pow(10, elementPowers[firstIndex]/10)+Math.pow(10, elementPowers[firstIndex+1]/10))/sumOf3s-rowWeights[chosenRow])/rowWeights[chosenRow])) * 100;

		} else if (elementPowers[firstIndex-1]>=elementPowers[firstIndex+1]) {

			secondIndex=firstIndex-1;

			selectedEstimate = maxVal-elementPowers[secondIndex];

			// Find the row in the table for which the difference is smallest

			chosenRow=zeroRows[secondIndex];

			for (int i=zeroRows[secondIndex]; i<zeroRows[firstIndex]; i++) {
				if (Math.abs(powerTable[i+1][firstIndex] - powerTable[i+1][secondIndex] - selectedEstimate) <= 
					Math.abs(powerTable[i][firstIndex] - powerTable[i][secondIndex] - selectedEstimate))
											chosenRow=i+1;
			}

			errorPercent = (1-Math.abs( ((Math.pow(10, elementPowers[firstIndex-1]/10)+Math.pow(10, elementPowers[firstIndex]/10)+Math.pow(10, elementPowers[firstIndex+1]/10))/sumOf3s-rowWeights[chosenRow])/rowWeights[chosenRow])) * 100;
		}
	}



	// Locate the actual position using linear interpolation between the two nearest table rows

	if (chosenRow==0 || chosenRow==powerTable.length-1) {
		// At the first or last row there is no neighbour on one side, so the position snaps to 0
		// or 120 before centring.
		position = chosenRow*3*1000/1000.0;
		}
		else {
			// A product of zero or less means the measured difference lies between row chosenRow
			// and the next row. The position is then interpolated forward within that 3 degree
			// step. For example, halfway from row 10 gives 31.5.
			if ( (selectedEstimate-(powerTable[chosenRow][firstIndex]-powerTable[chosenRow][secondIndex]))*(selectedEstimate - (powerTable[chosenRow+1][firstIndex]-powerTable[chosenRow+1][secondIndex])) <=0 ) {
				position = (chosenRow*3 + 3/( (powerTable[chosenRow+1][firstIndex]-powerTable[chosenRow+1][secondIndex]) - (powerTable[chosenRow][firstIndex]-powerTable[chosenRow][secondIndex]) ) *
				(selectedEstimate - (powerTable[chosenRow][firstIndex]-powerTable[chosenRow][secondIndex])) );
			
				// The int cast truncates towards zero at three decimals rather than rounding.
				position = (int) (position*1000)/1000.0;
			}
			else if ( (selectedEstimate-(powerTable[chosenRow][firstIndex]-powerTable[chosenRow][secondIndex]))*(selectedEstimate - (powerTable[chosenRow-1][firstIndex]-powerTable[chosenRow-1][secondIndex])) <=0 ) {
				position = (chosenRow*3 - 3/( (powerTable[chosenRow][firstIndex]-powerTable[chosenRow][secondIndex]) - (powerTable[chosenRow-1][firstIndex]-powerTable[chosenRow-1][secondIndex]) ) *
				(powerTable[chosenRow][firstIndex] - powerTable[chosenRow][secondIndex]-selectedEstimate) );

				position = (int) (position*1000)/1000.0;
			}
			else position = (chosenRow*3*1000)/1000.0;

		}

			// Rows 0..40 in 3 degree steps are shifted to -60..+60. Row 6, for example, becomes
			// -42.
			position = fullySampled ? position-60 : Double.NaN;

			fullySampled=true;


			// Finish by returning error percentage
			return (int) (errorPercent*100)/100.0;
	}




}
