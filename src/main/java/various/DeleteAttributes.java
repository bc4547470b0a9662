package various;

import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * <pre>
 *
 * Deletes attributes of an arff file. the names that remain are those of another reference file.
 * As an example, if the reference contains <i>at1</i>, <i>at5</i>, <i>at2</i>, and <i>at3</i>
 * and the input contains <i>at1</i>, <i>at2</i>, <i>at3</i>, <i>at4</i>, and <i>at5</i>
 * the file produced (Weka arff format is supposed) has only those attributes in the reference
 * file
 *
 */
public class DeleteAttributes
{
    /**
     * Keeps the input attributes whose names appear in the reference, in input order rather than
     * reference order. The result is written as arff to stdout.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            Print.dialog("Usage: < file with reference header> <input file to be converted>");
            Print.dialog("Obs: prints to stdout");
            System.exit(1);
        }
        Instances ref = null;
        Instances in = null;
        try
        {
            ref = new Instances(args[0]);
            in = new Instances(args[1]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Print.dialog("Problem reading " + args[0] + " or " + args[1]);
            System.exit(1);
        }
        int nnumRefAtt = ref.numAttributes();
        int nnumInAtt = in.numAttributes();
        // The input must have strictly more attributes than the reference; an equal count also
        // stops the program.
        if (nnumInAtt <= nnumRefAtt)
        {
            Print.dialog("Problem: nnumInAtt <= nnumRefAtt " + nnumInAtt + " <= " + nnumRefAtt);
            System.exit(1);
        }
        // reads labels of ref and saves
        String[] labels = new String[nnumRefAtt];
        for (int i = 0; i < nnumRefAtt; i++)
        {
            Attribute refAtt = ref.attribute(i);
            labels[i] = refAtt.name();
        }
        // put all of them in a table
        TableOfLabels tableOfLabels = new TableOfLabels(labels);
        // bit map of attributes to keep
        boolean[] okeep = new boolean[nnumInAtt];
        for (int i = 0; i < nnumInAtt; i++)
        {
            Attribute inAtt = in.attribute(i);
            String label = inAtt.name();
            // Reference names that are absent from the input are skipped silently.
            if (tableOfLabels.isLabelInTable(label))
            {
                okeep[i] = true;
            }
        }

        int N = in.numInstances();
        // outputs the Weka header
        System.out.println("@relation " + Utils.quote(in.relationName()) + "\n\n");

        for (int i = 0; i < nnumInAtt; i++)
        {
            // Weka's Attribute.toString prints the full @attribute declaration.
            if (okeep[i]) System.out.println(in.attribute(i));
        }
        System.out.println("\n@data\n");
        // outputs the data, instance by instance
        for (int i = 0; i < N; i++)
        {
            Instance inst = in.instance(i);
            boolean oprintedFirst = false;
            for (int j = 0; j < nnumInAtt; j++)
            {
                if (okeep[j])
                {
                    // A comma is written only between kept values, never before the first one.
                    String value = inst.toString(j);
                    if (oprintedFirst)
                    {
                        System.out.print("," + value);
                    }
                    else
                    {
                       oprintedFirst = true;
                       System.out.print(value);
                    }
                }
            }
            System.out.print("\n");
        }
    }
};
