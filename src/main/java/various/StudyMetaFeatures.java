/*
 * Loads an ARFF dataset with Weka, copies each instance into a row of floats, sends that matrix to
 * MATLAB as x, and plots a 30-bin histogram of its first 55 columns there.
 */
package various;

import edu.ucsd.asr.MatlabInterfacer;
import edu.ucsd.asr.Print;

import java.io.FileReader;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;

public class StudyMetaFeatures {

	public static void main(String[] args) {
		
        try {  
            String fileName = "metavowel_test.arff";
            
            FileReader fileReader = new FileReader(fileName);
            Print.dialog("Reading " + fileName);
    		Instances instances = new Instances(fileReader);
    		int n = instances.numInstances();
    		Print.dialog("Finishing reading " + fileName + ". # instances = " + n);
    		
    		// The last attribute becomes the class, so each row's final float holds its numeric
    		// class index.
    		instances.setClassIndex(instances.numAttributes() - 1);
    		Attribute attribute = instances.attribute(instances.classIndex());
    		
    		float fallFeatures[][] = new float[n][]; 
    		for (int i = 0; i < n; i++) {
    			Instance instance = instances.instance(i); //get the instance
    			float ffeatures[] = instance.toFloatArray();
    			
    			//WEKA transforms output class into numeric:
    	        int nclass = (int) ffeatures[ffeatures.length-1]; //cast (truncate) from float to int
    	        attribute.value(nclass);
    	        
    	        fallFeatures[i] = ffeatures;
    		}
    		
    		fileReader.close(); 
    		MatlabInterfacer.sendArray(fallFeatures, "x");
    		// MATLAB indices are 1-based, so y keeps the first 55 attributes of every row.
    		MatlabInterfacer.sendCommandAndPrint("y=x(:,1:55)");
    		// y(:) flattens y into one vector, so the histogram pools all its values.
    		MatlabInterfacer.sendCommandAndPrint("hist(y(:),30); title('scores hist')");
    		
        } catch(Exception e) { // Catch exception if any  
        	e.printStackTrace();
            System.exit(1); 
        }

	}

}
