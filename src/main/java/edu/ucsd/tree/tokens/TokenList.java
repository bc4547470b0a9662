package edu.ucsd.tree.tokens;

/**
 * A list of SmartComparable tokens kept in ascending order, with one entry per key: a token
 * equal to a stored one is recombined into it. Tokens are stored by reference.
 * The list has one iterator: getNext() walks it, resetIterator() restarts it and
 * removePrevious() removes the token getNext() returned last.
 */
public interface TokenList
{
	public void insertObject(SmartComparable object);

	/**
	 * Same as insertObject(object.initialize()).
	 */
	public void insertObjectAndInitialize(SmartComparable object);

	/**
	 * Merges the tokens of list into this one; list is left unchanged.
	 */
	public void addList(TokenList list);

	/**
	 * As addList(list), with offset added to the score of every token of list.
	 */
	public void addList(TokenList list, float offset);

	/**
	 * As addList(list), with every token of list initialized first (list is left unchanged).
	 */
	public void addListAndInitialize(TokenList list);

	/**
	 * Returns a new list holding each token with offset added to its score.
	 */
	public TokenList addOffset(float offset);

	/**
	 * Returns a new list holding each token with offset added to its score and initialized.
	 */
	public TokenList addOffsetAndInitialize(float offset);

	/**
	 * Returns the next token, or null after the last one.
	 */
	public SmartComparable getNext();

	public void resetIterator();

	/**
	 * Removes the token returned by the last call to getNext().
	 */
	public void removePrevious();

	public int size();
}
