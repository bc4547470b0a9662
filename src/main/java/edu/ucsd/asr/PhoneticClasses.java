package edu.ucsd.asr;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Questions are numbered in two halves over the same class entries. Numbers 0 to n/2-1 ask about
 * the left context and n/2 to n-1 ask about the right context, where n is m_nnumberOfQuestions.
 */
public abstract class PhoneticClasses {

	protected TableOfLabels m_tableWithPhoneticClasses;
	protected TableOfLabels m_tableWithPhones;
	/**
	 * This is set only by initializeNumberOfQuestions(), so it is always twice the number of class
	 * entries and therefore even.
	 */
	protected int m_nnumberOfQuestions;

	public PhoneticClasses() {
		super();
	}

	public int getNumberOfQuestions() {
		return m_nnumberOfQuestions;
	}

	/**
	 *  Get a list with all the phonetic classes. For example, if our
	 *  phonetic classes (i.e. questions) are:
	 *  0.  	Affricates = { jh, ch }
	 *  1.  	Diphthongs = { ay, eh, ey, aw, ow, oy}
	 *  this function returns: { Affricates, Diphthongs }.
	 *
	 * @return array of phonetic classes.
	 */
	public String[] getPhoneticClasses() {
		int nnumberOfEntries = m_tableWithPhoneticClasses
				.getNumberOfEntries();
		String[] classes = new String[nnumberOfEntries];
		for (int i = 0; i < nnumberOfEntries; i++)
			classes[i] = m_tableWithPhoneticClasses.getFirstLabel(i);
		return classes;
	} // getPhoneticClasses(..)

    /**
     * Function that returns the database that keeps the
     * phonetic classes.
     *
     * @return table with phonetic classes.
     */
    public TableOfLabels getTableWithPhoneticClasses() {
        // Callers get a clone of the table, not the field reference.
        return (TableOfLabels) m_tableWithPhoneticClasses.clone();
    }

	/**
	 *  Check the answer to a specific question. A question
	 *  is combination of a phonetic ("triphone") context
	 *  (left or right) an a phonetic class (such as
	 *  determined by m_tableWithPhoneticClasses).
	 *
	 * @param  nquestionNumber  question number (see: getNumberOfQuestions())
	 * @param  strPhone  test phone
	 * @return true/ false based on the criterion of the question.
	 */
	public boolean getAnswerForSpecificQuestion(int nquestionNumber,
			String strPhone) {
		// The valid range is 0 to m_nnumberOfQuestions-1 inclusive; the message prints the count
		// itself as the upper bound.
		if ((nquestionNumber < 0) || (nquestionNumber > m_nnumberOfQuestions - 1))
			End.throwError("Question number = " + nquestionNumber
					+ " is out "
					+ "of valid range = "
					+ "[0, "
					+ m_nnumberOfQuestions
					+ "].");
		// Determine if we are checking the left or right context.
		// TRUE means left-context check.
		boolean oisLeftContext = true;
		// With 10 class entries there are 20 questions, so question 13 maps to the right context
		// of class 3.
		if (nquestionNumber >= m_nnumberOfQuestions / 2) {
			oisLeftContext = false;
			// Get actual phonetic class number for specific type.
			nquestionNumber -= m_nnumberOfQuestions / 2;
		}
		// Return answer as determined from database of Phonetic Classes.
		return isPhoneAContextInPhoneticClass(strPhone, nquestionNumber,
				oisLeftContext);
	}

	/**
	 * Checks if the provided labels match the phonetic classes.
	 * The boolean variable that is returned keeps track if the label matched any part of the
	 * provided phonetic class.
	 *
	 * For example, consider as the question the "Voiced Stop Consonants", which has the
	 * following right context labels: { *+b, *+d, *+g }. If a given label (strPhone) is {*+d}
	 * the answer is TRUE, while if a given label (strPhone) is {*+f}, the answer is FALSE.
	 *
	 * @param nquestionNumber The question number.
	 * @param strPhones Array of given labels.
	 * @return Array with answers.
	 */
	public boolean[] getAnswersForSpecificQuestion(int nquestionNumber,
			String[] strPhones) {
		// Get answers with multiple function calls.
		if ((nquestionNumber < 0) || (nquestionNumber > m_nnumberOfQuestions - 1))
			End.throwError("Question number = " + nquestionNumber
					+ " is out "
					+ "of valid range = "
					+ "[0, "
					+ m_nnumberOfQuestions
					+ "].");
		// Determine if we are checking the left or right context.
		// TRUE means left-context check.
		boolean oisLeftContext = true;
		if (nquestionNumber >= m_nnumberOfQuestions / 2) {
			oisLeftContext = false;
			// Get actual phonetic class number for specific type.
			nquestionNumber -= m_nnumberOfQuestions / 2;
		}
		// Get answers.
		boolean[] oanswers = new boolean[strPhones.length];
		for (int i = 0; i < oanswers.length; i++)
			oanswers[i] = isPhoneAContextInPhoneticClass(strPhones[i],
					nquestionNumber, oisLeftContext);
		return oanswers;
	}

	/**
	 *  Get the answers to ALL questions.
	 *
	 *
	 * @param  strPhone label that we want to check
	 * @return array with booleans that denote the answer to ALL the questions.
	 */
	public boolean[] getAnswersForAllQuestions(String strPhone) {
		// Make room for answers.
		boolean[] oanswers = new boolean[m_nnumberOfQuestions];
		// nhalf equals the number of class entries. Slots 0 to nhalf-1 hold left-context answers
		// and the rest hold right-context answers, matching the numbering of
		// getAnswerForSpecificQuestion().
		int nhalf = oanswers.length / 2;
		// Get answers for left-context.
		for (int i = 0; i < nhalf; i++)
			oanswers[i] = isPhoneAContextInPhoneticClass(strPhone, i, true); // true for left
																				// context
		// Get answers for right-context.
		for (int i = 0; i < nhalf; i++)
			oanswers[i + nhalf] = isPhoneAContextInPhoneticClass(strPhone, i,
					false); // false for right context
		return oanswers;
	} // getAnswersForAllQuestions(..)

	/**
	 *  This function is used as a response to this question: Is this label
	 * a member of a specific phonetic class? The way it works, is by getting
	 * the appropriate part of a label (either left or right context), and then
	 * look into the database of phonetic classes.
	 *
	 * @param  strPhone label that we want to check
	 * @param  nclassNumber class number (0, 1, ..)
	 * @param  oisLeftContext TRUE= check left context of label, FALSE= check right context.
	 * @return TRUE if the label belongs to the phonetic class.
	 */
	private boolean isPhoneAContextInPhoneticClass(String strPhone,
			int nclassNumber, boolean oisLeftContext) {
		String context = null;
		if (oisLeftContext)
			context = TableOfLabels.getLeftContextPhone(strPhone);
		else
			context = TableOfLabels.getRightContextPhone(strPhone);
		// A label with no context on the requested side answers false to every question on that
		// side instead of being looked up.
		if (context == null)
			return false;
		// The first label of each entry is the class name, so only the members after it are
		// compared with the context.
		return m_tableWithPhoneticClasses.isAMatchExclusingFirstLabel(
				nclassNumber, context);
	}

	/**
	 * Get the number of individual phones (note: not biphones or triphones).
	 *
	 * @return Count of distinct phones.
	 */
	public int getNumberOfPhones() {
		// We just return the total number of labels in the m_tableWithPhones table.
		return m_tableWithPhones.getTotalNumberOfLabels();
	}

	/**
	 * Get a list with all phones (note: not biphones or triphones). The order is the same as
	 * getPhonesAsLeftContext(..) and getPhonesAsRightContext(..).
	 *
	 * @return array of distinct phones.
	 */
	public String[] getIndividualPhones() {
		return m_tableWithPhones.getAllLabels();
	}

	/**
	 * Get phones as right context, such as "*+a" etc. The order is the same as in
	 * getIndividualPhones() and getPhonesAsLeftContext().
	 *
	 * @return array of distinct phones.
	 */
	private String[] getPhonesAsRightContext() {
		// Index i here still names the same phone as getIndividualPhones()[i];
		// writeQuestionsToFile() relies on this pairing.
		String[] phones = getIndividualPhones();
		for (int i = 0; i < phones.length; i++)
			phones[i] = "*+" + phones[i];
		return phones;
	} // getPhonesAsRightContext()

	/**
	 * Get phones as left context, such as "a-*" etc. The order is the same as in
	 * getIndividualPhones() and getPhonesAsRightContext().
	 *
	 * @return array of distinct phones.
	 */
	private String[] getPhonesAsLeftContext() {
		String[] phones = getIndividualPhones();
		for (int i = 0; i < phones.length; i++)
			phones[i] = phones[i] + "-*";
		return phones;
	}

	/**
	 * Subclasses must fill both tables before calling this. Every phone is appended as its own
	 * class after the existing ones. The question count is recomputed afterwards so the appended
	 * entries get left and right questions too.
	 */
	protected void initialize() {
		// Now add all the phones as individual phonetic classes.
		// These phones are kept in m_tableWithPhones.
		int nentries = m_tableWithPhones.getNumberOfEntries();
		for (int i = 0; i < nentries; i++)
			m_tableWithPhoneticClasses.addNewEntryToEndOfTable(m_tableWithPhones
					.getFirstLabel(i));
		initializeNumberOfQuestions();
	}

	// Initialize variable m_nnumberOfQuestions. Multiply because we will have left and
	// right phonetic context for each phonetic class.
	protected void initializeNumberOfQuestions() {
		// For example, 40 class entries give 80 questions.
		m_nnumberOfQuestions = 2 * m_tableWithPhoneticClasses
				.getNumberOfEntries();
	}

	/**
	 *  Returns an array of all the labels in a phonetic-class, given in
	 * right-context. For example, if our class of 
	 * Velars = {k, g, ng},
	 * we will have:
	 * String[] = {*+k, *+g, *+ng}.
	 * If there is only one label in the phonetic class, we will return an empty
	 * array.
	 *
	 * @param  nentryNumber number of entry in the phonetic classes database.
	 * @return What was stated above.
	 */
	private String[] getLabelsAsRightContext(int nentryNumber) {
		String[] labels = m_tableWithPhoneticClasses.getLabels(nentryNumber);
		// labels is formulated as follows:
		// labels[0]: key (e.g. "Affricates").
		// labels[1]: first member of phonetic class (e.g. "aa").
		// labels[2]: second member of phonetic class (e.g. "x").
		String[] contexts = new String[labels.length - 1];
		for (int i = 1; i < labels.length; i++)
			contexts[i - 1] = "*+" + labels[i];
		return contexts;
	} // getLabelsAsRightContext(..)

	/**
	 *  Returns an array of all the labels in a phonetic-class, given in
	 * left-context. For example, if our class of 
	 * Velars = {k, g, ng},
	 * we will have:
	 * String[] = {k-*, g-*, ng-*}.
	 * If there is only one label in the phonetic class, we will return an empty
	 * array.
	 *
	 * @param  nentryNumber number of entry in the phonetic classes database.
	 * @return What was stated above.
	 */
	private String[] getLabelsAsLeftContext(int nentryNumber) {
		String[] labels = m_tableWithPhoneticClasses.getLabels(nentryNumber);
		String[] contexts = new String[labels.length - 1];
		for (int i = 1; i < labels.length; i++)
			contexts[i - 1] = labels[i] + "-*";
		return contexts;
	}

	/**
	 *  Get all the labels of a particular entry of M_TABLEWITHPHONETICCLASSES, given in
	 * left or right-context.
	 *
	 * @param  nentryNumber the entry number in M_TABLEWITHPHONETICCLASSES.
	 * @param  oisRightContext TRUE= right context, FALSE= left context.
	 * @return String of the form: { L1,L2,..,Ln }.
	 */
	private String getAllLabelsInContext(int nentryNumber,
			boolean oisRightContext) {
		String[] labels = (String[]) null;
		if (oisRightContext)
			labels = getLabelsAsRightContext(nentryNumber);
		else
			labels = getLabelsAsLeftContext(nentryNumber);
		// An entry with no members ends the program after printing the entry number and side.
		if (labels == null || labels.length < 1) {
			Print.dialog(nentryNumber + " " + oisRightContext);
			System.exit(1);
		}
		// This builds, for example, "{ *+k,*+g,*+ng }": commas with no spaces, and a single space
		// inside each brace.
		StringBuffer stringBuffer = new StringBuffer("{ ");
		stringBuffer.append(labels[0]);
		for (int i = 1; i < labels.length; i++) {
			stringBuffer.append(",");
			stringBuffer.append(labels[i]);
		}
		stringBuffer.append(" }");
		return stringBuffer.toString();
	} // getAllLabelsInContext(..)

	/**
	 * Write questions to a file.
	 *
	 * @param outputFileName File where to put questions.
	 */
	public void writeQuestionsToFile(String outputFileName) {
		// Any exception, including one from opening the file, ends the program through End.exit().
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(
					outputFileName));
			writeQuestionsToFile(bufferedWriter);
			bufferedWriter.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Print.error("Error writing to " + outputFileName);
			End.exit();
		}
		return;
	} // writeQuestionsToFile(..)

	/**
	 * Get a question description.
	 * @param nquestionNumber Question number.
	 * @return question description.
	 */
	public String getQuestionDescription(int nquestionNumber) {
		if ((nquestionNumber < 0) || (nquestionNumber > m_nnumberOfQuestions - 1))
			End.throwError("Question number = " + nquestionNumber
					+ " is out "
					+ "of valid range = "
					+ "[0, "
					+ m_nnumberOfQuestions
					+ "].");
		// Determine if we are checking the left or right context.
		// TRUE means left-context check.
		boolean oisLeftContext = true;
		String context = "L_";
		// The "L_" and "R_" prefixes match the QS names that writeQuestionsToFile() gives to
		// classes. For example, question n/2+3 is described as "R_" plus the name of class 3.
		if (nquestionNumber >= m_nnumberOfQuestions / 2) {
			context = "R_";
			oisLeftContext = false;
			// Get actual phonetic class number for specific type.
			nquestionNumber -= m_nnumberOfQuestions / 2;
		}
		// Return description as determined from database of Phonetic Classes.
		return context + m_tableWithPhoneticClasses.getFirstLabel(nquestionNumber);
	} // getQuestionDescription(int )

	/**
	 * Write questions to a writer. Another function was created for this purpose,
	 * so the global writeQuestionsToFile(..) can nest this function.
	 *
	 * @param bufferedWriter Writer that opens space for results to be written to.
	 * @throws IOException
	 */
	public void writeQuestionsToFile(BufferedWriter bufferedWriter)
			throws IOException {
		// Add phonetic classes.
		String[] classes = getPhoneticClasses();
		// The first line is written without a preceding newLine(), so the file has no leading or
		// trailing blank line. This also requires at least one class. An example line is: QS
		// "L_Velars"<TAB>{ k-*,g-*,ng-* }
		bufferedWriter.write("QS \"L_" + classes[0] + "\"" + "\t" + getAllLabelsInContext(0, false)); // false
																															// -->
																															// left-context
		for (int i = 1; i < classes.length; i++) {
			bufferedWriter.newLine();
			bufferedWriter.write("QS \"L_" + classes[i] + "\"" + "\t" + getAllLabelsInContext(i, false)); // false
																																// -->
																																// left-context
		}
		// Add individual phones (as left contexts).
		String[] phones = getIndividualPhones();
		// phonesAtLeft[i] is phones[i] with "-*" appended, so both arrays share one index.
		String[] phonesAtLeft = getPhonesAsLeftContext();
		for (int i = 0; i < phones.length; i++) {
			bufferedWriter.newLine();
			bufferedWriter.write("QS \"L_" + phones[i]
					+ "\"\t{ " + phonesAtLeft[i] + " }");
		}
		// Add questions about right-context.
		for (int i = 0; i < classes.length; i++) {
			bufferedWriter.newLine();
			bufferedWriter.write("QS \"R_" + classes[i] + "\"" + "\t" + getAllLabelsInContext(i, true)); // true
																														// -->
																														// right-context
		}
		// Add individual phones (as right contexts).
		String[] phonesAtRight = getPhonesAsRightContext();
		for (int i = 0; i < phones.length; i++) {
			bufferedWriter.newLine();
			bufferedWriter.write("QS \"R_" + phones[i] + "\"\t{ "
					+ phonesAtRight[i] + " }");
		}
	} // writeQuestionsToFile(..)

}
