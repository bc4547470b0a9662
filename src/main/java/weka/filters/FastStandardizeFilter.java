package weka.filters;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * This filter standardizes all attributes except the last (class) attribute
 * to have zero mean and unit variance.
 *
 * Instance weights are ignored.
 */
public class FastStandardizeFilter extends Filter {

    /** Stores the average of each attribute */
    private double m_Means[];

    /** Stores the standard deviation of each attribute */
    private double m_StdDevs[];

    /** Stores the reciprocal of each standard deviation */
    private double m_OneOverStdDevs[];

    public boolean setInputFormat(Instances instanceInfo)
	throws Exception {
	super.setInputFormat(instanceInfo);
	setOutputFormat(instanceInfo);
	// Clearing the statistics makes the next batch be buffered and measured afresh.
	m_OneOverStdDevs = null;
	m_StdDevs = null;
	m_Means = null;
	return true;
    }

    public boolean input(Instance instance) {
	if (getInputFormat() == null) {
	    throw new IllegalStateException("No input instance format defined");
	}

	if (m_NewBatch) {
	    resetQueue();
	    m_NewBatch = false;
	}

	// Until the first batch finishes, instances are held back. After that, each one is converted
	// at once with the first batch's means and deviations.
	if (m_Means == null) {
	    bufferInput(instance);
	    return false;
	} else {
	    convertInstance(instance);
	    return true;
	}
    }

    public boolean batchFinished() {
	if (getInputFormat() == null) {
	    throw new IllegalStateException("No input instance format defined");
	}

	if (m_Means == null) {
	    Instances input = getInputFormat();
	    int dimension = input.numAttributes()-1;
	    m_Means = new double[dimension];
	    m_StdDevs = new double[dimension];
	    m_OneOverStdDevs = new double[dimension];
	    int numberOfInstances = input.numInstances();

	    // Accumulate sums of values and of squared values
	    for (int i = 0; i < numberOfInstances; i++) {
		Instance instance = input.instance(i);
		float[] values = instance.getAttributesReference();
		// Loop through all attributes
		for (int j = 0; j < dimension; j++) {
		    m_Means[j] += values[j];
		    m_StdDevs[j] +=  (double)values[j] * values[j];
		}
	    }
	    double meanFactor = 1.0/numberOfInstances;
	    // With a single instance this divides by zero. The resulting infinity makes the variance
	    // NaN, which the check below maps to 1.
	    double varianceFactor = 1.0/(numberOfInstances-1);
	    for (int i = 0; i < dimension; i++) {
		m_Means[i] *= meanFactor;
		// Turns the sum of squares into the sample variance: sum(x^2) - n*mean^2, divided by n-1.
		// For values 1, 2 and 3 this gives (14 - 3*4)/2 = 1.
		m_StdDevs[i] -= numberOfInstances * m_Means[i] * m_Means[i];
		m_StdDevs[i] *= varianceFactor;

		// Also catches NaN, e.g. for a single instance
		if (!(m_StdDevs[i] > 0)) {
		    m_StdDevs[i] = 1.0;
		    m_OneOverStdDevs[i] = 1.0;
		} else {
		    m_StdDevs[i] = Math.sqrt(m_StdDevs[i]);
		    if (m_StdDevs[i] != 0) {
			m_OneOverStdDevs[i] = 1.0/m_StdDevs[i];
		    } else {
			m_StdDevs[i] = 1.0;
			m_OneOverStdDevs[i] = 1.0;
		    }
		}
	    }

	    for (int i = 0; i < input.numInstances(); i++) {
		convertInstance(input.instance(i));
	    }
	}
	flushInput();

	m_NewBatch = true;
	return (numPendingOutput() != 0);
    }

    private void convertInstance(Instance instance) {
	int dimension = m_Means.length;
	float[] newValues = new float[dimension+1];
        float[] oldValues = instance.getAttributesReference();
	for (int j = 0; j < dimension; j++) {
	    newValues[j] = (float)((oldValues[j] - m_Means[j]) * m_OneOverStdDevs[j]);
	}
	// The last (class) value is copied as is.
	newValues[dimension] = oldValues[dimension];
	Instance newInstance = new Instance(instance.weight(), newValues);
	newInstance.setDataset(instance.dataset());
	push(newInstance);
    }
    
    /**
     * Main method for testing this class.
     */
    public static void main(String [] argv) {

	try {
	    if (Utils.getFlag('b', argv)) {
                Filter.batchFilterFile(new FastStandardizeFilter(),argv);
            } else {
                Filter.filterFile(new FastStandardizeFilter(),argv);
            }
	} catch (Exception ex) {
	    System.out.println(ex.getMessage());
	}
    }
}
