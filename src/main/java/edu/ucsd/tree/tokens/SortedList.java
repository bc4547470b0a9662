/*
 * Keeps tokens in a doubly linked chain behind a sentinel head, in ascending compareTo order, and
 * folds a token that compares equal into the stored one with recombine. Single inserts search from
 * the head. Merges first snapshot the other list's tokens, then walk both lists once. The cursor
 * and the removal flag are shared by getNext, resetIterator and removePrevious.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Doubly linked TokenList, behaving as SortedSingleLinkedList. The head is a sentinel node; the
 * iterator keeps the node it returned last.
 */
public class SortedList implements TokenList
{
	// merge modes
	private static final int PLAIN = 0;
	private static final int OFFSET = 1;
	private static final int INITIALIZE = 2;

	private Node m_head = new Node(null);
	private Node m_cursor = m_head;	// node returned last by getNext (head at the start)
	/**
	 * True only after a getNext that returned a token, so a token cannot be removed twice or
	 * before iteration starts.
	 */
	private boolean m_ocanRemove = false;
	private int m_nsize = 0;

	public SortedList()
	{
	}

	public void insertObject(SmartComparable object)
	{
		Node p = m_head;
		// Stops at the last node smaller than object. For keys 2 and 5, a new 4 stops at 2, and
		// p.m_next (5) is then compared for equality.
		while (p.m_next != null && p.m_next.m_object.compareTo(object) < 0)
			p = p.m_next;
		if (p.m_next != null && p.m_next.m_object.compareTo(object) == 0)
			p.m_next.m_object.recombine(object);
		else
			insertAfter(p, object);
	}

	public void insertObjectAndInitialize(SmartComparable object)
	{
		insertObject(object.initialize());
	}

	public void addList(TokenList list)
	{
		merge(list, 0.0f, PLAIN);
	}

	public void addList(TokenList list, float offset)
	{
		merge(list, offset, OFFSET);
	}

	public void addListAndInitialize(TokenList list)
	{
		merge(list, 0.0f, INITIALIZE);
	}

	public TokenList addOffset(float offset)
	{
		SortedList result = new SortedList();
		Node tail = result.m_head;
		// Appends at the tail in this list's order, without comparing, so the copy is built in one
		// pass.
		for (Node p = m_head.m_next; p != null; p = p.m_next)
			tail = result.insertAfter(tail, p.m_object.addOffset(offset));
		return result;
	}

	public TokenList addOffsetAndInitialize(float offset)
	{
		SortedList result = new SortedList();
		Node tail = result.m_head;
		for (Node p = m_head.m_next; p != null; p = p.m_next)
			tail = result.insertAfter(tail, p.m_object.addOffsetAndInitialize(offset));
		return result;
	}

	public SmartComparable getNext()
	{
		Node n = m_cursor.m_next;
		if (n == null)
		{
			m_ocanRemove = false;
			return null;
		}
		m_cursor = n;
		m_ocanRemove = true;
		return n.m_object;
	}

	public void resetIterator()
	{
		m_cursor = m_head;
		m_ocanRemove = false;
	}

	public void removePrevious()
	{
		if (!m_ocanRemove)
		{
			Print.error("removePrevious() called without a preceding getNext()");
			End.exit(0);
			return;
		}
		Node n = m_cursor;
		n.m_previous.m_next = n.m_next;
		if (n.m_next != null)
			n.m_next.m_previous = n.m_previous;
		// Stepping back to the previous node lets the next getNext return the node after the
		// removed one, so none is skipped.
		m_cursor = n.m_previous;
		m_ocanRemove = false;
		m_nsize--;
	}

	public int size()
	{
		return m_nsize;
	}

	/**
	 * Inserts a node for object after p and returns it.
	 */
	private Node insertAfter(Node p, SmartComparable object)
	{
		Node n = new Node(object);
		n.m_previous = p;
		n.m_next = p.m_next;
		if (p.m_next != null)
			p.m_next.m_previous = n;
		p.m_next = n;
		m_nsize++;
		return n;
	}

	/**
	 * One sorted walk over both lists.
	 */
	private void merge(TokenList list, float offset, int mode)
	{
		// The snapshot leaves the iterator of list where it was, and its tokens arrive ascending,
		// so p never restarts from the head.
		SmartComparable[] tokens = SortedSingleLinkedList.getTokens(list);
		Node p = m_head;
		for (int i = 0; i < tokens.length; i++)
		{
			SmartComparable o = tokens[i];
			// A fresh initialized copy leaves the tokens of list untouched.
			if (mode == INITIALIZE)
				o = o.addOffsetAndInitialize(0.0f);
			while (p.m_next != null && p.m_next.m_object.compareTo(o) < 0)
				p = p.m_next;
			if (p.m_next != null && p.m_next.m_object.compareTo(o) == 0)
			{
				if (mode == OFFSET)
					p.m_next.m_object.recombine(o, offset);
				else
					p.m_next.m_object.recombine(o);
			}
			else
				p = insertAfter(p, mode == OFFSET ? o.addOffset(offset) : o);
		}
	}

	/**
	 * The tokens in order; the iterator does not move.
	 */
	SmartComparable[] getTokens()
	{
		SmartComparable[] tokens = new SmartComparable[m_nsize];
		int i = 0;
		for (Node p = m_head.m_next; p != null; p = p.m_next)
			tokens[i++] = p.m_object;
		return tokens;
	}

	private static class Node
	{
		SmartComparable m_object;
		Node m_previous;
		Node m_next;

		Node(SmartComparable object)
		{
			m_object = object;
		}
	}
}
