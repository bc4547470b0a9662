package edu.ucsd.asr;

import java.io.BufferedWriter;

/**
 * Constructor takes a rootDir as a parameter from where files with a given extension are to be 
 * searched recursively. 
 *
 * For each of these files, find the simulation path and render the confusion matrix as one
 * line of text.
 */
public class ResultsSummarizer {

	/**
	 * Constructor.
	 * @param rootDir        Root directory to start a search for files with that extension.
	 * @param confusionMatrixFileName If this is not null, all files with this name will be searched.
	 * @param outputFileName The output file with the results.
	 */
	public ResultsSummarizer(String rootDir, String confusionMatrixFileName, String outputFileName) {
		// Find all confusion matrix files with this extension
		// recursively under this directory.
		DirectoryTree directoryTree = null;
		// A given file name selects files with that exact name; otherwise, every file with
		// extension CMF is used.
		if ( confusionMatrixFileName != null ) {
			directoryTree = new DirectoryTree(rootDir, confusionMatrixFileName, true);
		} else {
			directoryTree = new DirectoryTree(rootDir, "CMF");
		}
		String[] files = directoryTree.getFilesAsStrings();
		if ( files == null || files.length < 1 ) {
			if ( confusionMatrixFileName != null )
				Print.error("Could not find any file named " + confusionMatrixFileName + " under directory " + rootDir);
			else
				Print.error("Could not find any file with extension CMF under directory " + rootDir);
			// The method returns before the writer is opened, so no output file is created when
			// nothing is found.
			return;
		}
		// Start writing the results.
		BufferedWriter bufferedWriter = IO.openBufferedWriter(outputFileName);
		// Write out the header.
		boolean oisComplete = new SimulationPath(files[ 0 ]).isComplete();
		String labels = new ConfusionMatrix(files[ 0 ]).getLabels();
		String header = "";
		if ( oisComplete )
			header += "table features topology algorithm Gaussians test/train error";
		else
			header += "features topology algorithm Gaussians test/train error";
		header += " " + labels;
		IO.writeLineToWriter(bufferedWriter, header);
		// Go through all valid files. I.e. we assume that this class deals only with several 
		// confusion files which are "stored"/organized under different paths.
		boolean oatLeastOnePathWasValid = false;
		for ( int i = 0; i < files.length; i++ ) {
			SimulationPath simulationPath = new SimulationPath(files[ i ]);
			// Files whose path is not valid are skipped without a message.
			if ( simulationPath.m_oisValid ) {
				oatLeastOnePathWasValid = true;
				ConfusionMatrix confusionMatrix = new ConfusionMatrix(files[ i ]);
				// Check for consistency.
				String thisLabels = confusionMatrix.getLabels();
				// A file whose labels differ from the first file's is reported and left out of the
				// output.
				if ( !thisLabels.equals(labels) ){
					System.err.println("Confusion matrix " + files[ i ] + " has not the same " +
							"labels as " + files[ 0 ]);
					continue;
				}
				IO.writeLineToWriter(bufferedWriter, simulationPath.toString() + " " +
						confusionMatrix.toString());
			}
		}
		// Close file.
		IO.closeBufferedWriter(bufferedWriter);
		// The header has already been written, so the output file exists even when this error is
		// printed.
		if ( !oatLeastOnePathWasValid ) {
			System.err.println("ERROR: The files were not in 'valid' paths. This class " +
					"assumes the files are under directories such as " + 
					"/9models/mfccedac39w400s160/lr55/monophones/isolated/baumwelch/3/train/confusion9.CMF");
		}
	}  // ResultsSummarizer(..)
	
}
