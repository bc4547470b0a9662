package various;

import edu.ucsd.asr.IO;
import edu.ucsd.util.ScoreToProbability;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.SVM;
import weka.classifiers.SVMWithSigmoid;
import weka.classifiers.ScoreToProbabilityConverter;
import weka.classifiers.SigmoidFitting;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Class to train a SVM classifier, optionally converting its scores into
 * probabilities with a fitted sigmoid.
 * 
 * @see CreateSpeakerClassifier
 */
public class CreateSpeakerSVM extends CreateSpeakerClassifier {

	/** A variable where the sigmoid option will be stored */
	private static boolean m_osigmoidEnabled;

	/**
	 *  Train the classifier.
	 */
	public static void main(String[] args) throws Exception {
		parseCommandLine(args);
		// Weka's getOption removes -q and its value from args, so the SVM never sees them. A
		// missing -q exits; any value other than "true" leaves the sigmoid off.
		String test = Utils.getOption('q', args).trim();
		if (test.equals(""))
			{
				System.out.println("This class requires the option -q true or -q false, where true enables the sigmoid for converting scores into probabilities.");
				System.exit(1);
				}
		else if (test.equals("true"))
			{
				m_osigmoidEnabled = true;
				}
		trainSVM(args);
	}

	/**
	 * Train the classifier.
	 */
	private static void trainSVM(String[] args) throws Exception {

		try {
			boolean oprintOnlyStatistics = Utils.getOption('o', args).equals("true");
			String saveClassifer = Utils.getOption('d', args);
			// Only the options not yet consumed by getOption/getFlag are left in args, and these
			// become the SVM's own options.
			String svmArguments = Utils.joinOptions(args);
			Classifier scheme = Classifier.constructClassifier("weka.classifiers.SVM", svmArguments);
			// The typed reference is kept because scheme may later be replaced by the wrapper,
			// which loses the SVM-specific calls.
			SVM svm = (SVM) scheme;
			svm.setTestInstanceForModelSelectionFileName(m_modelSelectionInstances);
			long t1 = System.currentTimeMillis();
			
//			 Train the classifier
			scheme.buildClassifier(m_trainingInstances);
			if (m_osigmoidEnabled)
			{
				// The sigmoid is fitted on the model selection instances, not the training ones.
				// Row 0 holds the scores and row 1 the class values.
				double [][] dout = 
					ScoreToProbability.getScoresAndClassValues(svm,m_modelSelectionInstances);
				boolean oisPositiveExample[] 
				           = ScoreToProbability.convertClassesToBoolean(dout[1]);
				double [] dscores = dout[0];

//				 Build a sigmoid for the svm 
				ScoreToProbabilityConverter sigmoidFitting =
					new SigmoidFitting();
				sigmoidFitting.buildConverter(dscores,oisPositiveExample);
				ScoreToProbability.getProbabilities(dscores, sigmoidFitting);
				SVMWithSigmoid sVMWithSigmoid = 
					new SVMWithSigmoid(svm,sigmoidFitting); 
				// From here on, printing, saving and evaluation all use the wrapped classifier.
				scheme = sVMWithSigmoid;

				
				
			}
			// The reported time includes the sigmoid fitting.
			long t2 = System.currentTimeMillis();

	
			// Report the training time
			System.out.println("Time taken to train model: "
					+ Utils.doubleToString(((double) (t2 - t1) / 1000), 2)
					+ " seconds");

			// If the user asked for only the statistics then don't print the
			// model.
			if (!oprintOnlyStatistics)
				System.out.println(scheme.toString());

			// Create a serialized version of the model, if asked for it.
			if (saveClassifer.equals("") == false) {
				Classifier.saveClassifier(saveClassifer, scheme);
			}

			// Evaluate the model on the model selection data if testing is enabled
			if (m_otestEnabled) {
				// This is an empty copy carrying only the attribute structure.
				Instances header = new Instances(m_trainingInstances, 0, 0);
				Evaluation evaluation = new Evaluation(header);
				t1 = System.currentTimeMillis();
				evaluation.evaluateModel(scheme, m_modelSelectionInstances);
				t2 = System.currentTimeMillis();
				System.out.println("Time taken to test model on train data: "
						+ Utils.doubleToString(((double) (t2 - t1) / 1000), 2)
						+ " seconds");
				System.out.println(IO.m_NEW_LINE + "Results:");
				System.out.println(evaluation.toClassDetailsString());
				System.out.println(evaluation.toMatrixString());
				System.out.println(evaluation.toSummaryString());
			}

			// Release the training instances once the model is built.
			m_trainingInstances = null;

			// This goes through svm rather than scheme, so it still works when the model is
			// wrapped.
			if (svm.getDebug() == true) {
				System.out.println("Number of support vectors per binary classifier: "
						+ svm.numberOfSupportVectorsToString());
				System.out.println("Number of distinct support vectors: "
						+ svm.getNumberOfDistinctSupportVectors());
			}

		} catch (Exception exception) {
			// Failures are printed and then rethrown, so main does not return normally.
			System.err.println(exception.getMessage());
			exception.printStackTrace();
			throw exception;
		}//try

	} //end method private static void trainSVM(String[] args) 

}//class CreateSpeakerSVM
