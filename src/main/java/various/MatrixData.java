package various;

/**
 * One confusion matrix for ImageMaker: a title, the labels of both axes and the counts, indexed
 * values[recognized][expected].
 */
public class MatrixData {

    public String mainLabel;
    public String[] expectedLabels;
    public String[] recognizedLabels;
    public int[][] values;

    public MatrixData() {
    }

    public MatrixData(String mainLabel, String[] expectedLabels,
                      String[] recognizedLabels, int[][] values) {
        this.mainLabel = mainLabel;
        this.expectedLabels = expectedLabels;
        this.recognizedLabels = recognizedLabels;
        this.values = values;
    }
}
