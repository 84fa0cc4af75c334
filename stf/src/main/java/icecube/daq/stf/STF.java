/*
 * Parses the command line with GNU getopt long options, then starts either the GUI or a batch
 * runner with STFAppCommandLine. The GUI runs unless --domhub-address, --terminal-address or
 * --batch sets the batch flag. Batch mode needs a tests directory and picks a runner constructor
 * by connection type: domhub address first, then terminal address, then the dom list. --help, an
 * unknown option or a malformed terminal address prints usage and ends main. An exception thrown
 * while building or running either app is printed along with the usage text.
 */
package icecube.daq.stf;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import icecube.daq.stf.stfapp.STFAppCommandLine;
import icecube.daq.stf.stfapp.STFAppGUI;

import org.apache.log4j.BasicConfigurator;

public class STF
{

	
	public static void main(String[] args)
	{
		
        BasicConfigurator.configure();
        
		int option;
		
		String screenShotFile = null;
		
		String [] doms = null;
		
		String testsDir  = null;
		boolean domTest = false;
		int  niters =1;
		float temperature = 25;
		String domhubAddress=null;
		
	
		
		String  terminalhost=null,  terminalport=null, terminalports=null;
        int     batchFlag = 0;
		
		
		// The last LongOpt argument is the value getopt() returns for that option, so indices 0 to
		// 9 are also the option codes tested in the loop below.
		LongOpt lo[] = new LongOpt[10];
		
		lo[0] = new LongOpt("tests-dir", LongOpt.REQUIRED_ARGUMENT, null, 0);
		lo[1] = new LongOpt("dom-test", LongOpt.REQUIRED_ARGUMENT, null, 1);
		lo[2] = new LongOpt("niters", LongOpt.REQUIRED_ARGUMENT, null, 2);
		lo[3] = new LongOpt("temperature", LongOpt.REQUIRED_ARGUMENT, null, 3);
		lo[4] = new LongOpt("doms", LongOpt.REQUIRED_ARGUMENT, null, 4);
		lo[5] = new LongOpt("domhub-address", LongOpt.REQUIRED_ARGUMENT, null, 5);
		lo[6] = new LongOpt("terminal-address", LongOpt.REQUIRED_ARGUMENT, null, 6);
		lo[7] = new LongOpt("batch", LongOpt.NO_ARGUMENT, null, 7);
		lo[8] = new LongOpt("help",LongOpt.NO_ARGUMENT, null, 8);
		lo[9] = new LongOpt("screenshot", LongOpt.REQUIRED_ARGUMENT, null, 9);
		
		
		
		// The final true lets long options also be given with a single dash, for example
		// -niters=3.
		Getopt g = new Getopt("STF", args, " ", lo, true);
		
		// With error printing off, an unrecognized option comes back as '?' and reaches the final
		// else, which prints usage.
		g.setOpterr(false);
		while ((option = g.getopt()) != -1) 
		{
			
			String optarg = g.getOptarg();
				
			if (option == (byte) 0) {
				testsDir = new String(optarg);
			} else if (option == (byte) 1) {
				// Boolean(String) is true only for "true" in any letter case, so a value such as
				// "yes" gives false.
				domTest = new Boolean(optarg).booleanValue();
			} else if (option == (byte) 2) {
				// A non-numeric value throws NumberFormatException out of main, since this loop
				// sits outside the try below.
				niters = Integer.parseInt(optarg);
			} else if (option == (byte) 3) {
			temperature = Float.parseFloat(optarg);
			} else if (option == (byte) 4 ) {
				// For example, --doms=00A,01B gives {"00A", "01B"}.
				doms = optarg.split(",");
			} else if (option == (byte) 5) {
				domhubAddress = new String(optarg);
				batchFlag = 1;
			} else if (option == (byte) 6) {
				String[] terminalPieces = optarg.split(",");
				// The value must be host,port,nports, for example "host,5000,8"; any other number
				// of comma-separated pieces prints usage and returns.
				if (terminalPieces.length != 3)
				{
					usage();
					return;				}
				
				terminalhost = terminalPieces[0];
				terminalport = terminalPieces[1];
				terminalports = terminalPieces[2];
				batchFlag = 1;
			} else if (option == (byte) 7) {
				batchFlag = 1;
			} else if (option == (byte) 8){
				usage();
				return;
			} else if (option == (byte) 9) {
				screenShotFile = optarg;
			} else {
				usage();
				return;
			}

		}

		
		try {
		// batchFlag is still 0 only if none of the three batch-forcing options was given; the GUI
		// then gets the dom list, which may be null.
		if (batchFlag == 0) {
			
			STFAppGUI stfApp = new STFAppGUI(doms);			
			stfApp.run();
		} else {
			
			STFAppCommandLine stfApp = null;
			if (testsDir != null) {
				if (domhubAddress != null)
				{
					stfApp = new STFAppCommandLine(testsDir,domTest,niters,
							temperature, domhubAddress);
				} else if (terminalhost != null) {
					stfApp = new STFAppCommandLine(testsDir,domTest,niters,
							temperature, terminalhost, terminalport,terminalports);
				} else {
					stfApp = new STFAppCommandLine(testsDir,domTest,niters,
							temperature, doms);
				}
				// The screenshot file is used only in batch mode; the GUI path ignores it.
				if (screenShotFile != null) stfApp.setScreenShot(screenShotFile);
				stfApp.run();
			} 
			else
			{
				System.out.println("STF: error: tests-dir _must_ be set in batch mode\n");
				usage();
				return;
			}
		}
		} catch (Exception x) {
			x.printStackTrace();
			usage();
		}

	}
	

	
	public static void usage() {
		
		System.out.println("Usage:");
		System.out.println("java STF [args...]");
		System.out.println("  [No args]                        <- start GUI");
		System.out.println("  --tests-dir=directory            <- run all tests in directory");
		System.out.println("  --dom-test=[true|false]          <- testing integrated doms?");
		System.out.println("  --niters=n                       <- run n iterations");
		System.out.println("   --temperature=t                  <- environmental temperature");
		System.out.println("   --doms=CWD[,CWD...]              <- dom list");
		System.out.println("   --domhub-addr=addr               <- domhub-app address");
		System.out.println("   --terminal-addr=addr,port,nports <- terminal address");
		System.out.println("   --batch                          <- force batch mode");
        System.out.println("   --screenshot=file.png            <- take a screenshot in batch mode");
		System.out.println("   --help                           <- this message");
	}	
}
