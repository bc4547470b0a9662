package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
 * Singly linked TokenList. The head is a sentinel node; the iterator keeps the node it returned
 * last and the node before it, so removePrevious() is O(1).
 */
public class SortedSingleLinkedList implements TokenList
{
	// merge modes
	private static final int PLAIN = 0;
	private static final int OFFSET = 1;
	private static final int INITIALIZE = 2;

	private Node m_head = new Node(null);
	private Node m_cursor = m_head;	// node returned last by getNext (head at the start)
	private Node m_previous = null;	// node before m_cursor
	private boolean m_ocanRemove = false;
	private int m_nsize = 0;

	public SortedSingleLinkedList()
	{
	}

	public void insertObject(SmartComparable object)
	{
		Node p = m_head;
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
		SortedSingleLinkedList result = new SortedSingleLinkedList();
		Node tail = result.m_head;
		for (Node p = m_head.m_next; p != null; p = p.m_next)
			tail = result.insertAfter(tail, p.m_object.addOffset(offset));
		return result;
	}

	public TokenList addOffsetAndInitialize(float offset)
	{
		SortedSingleLinkedList result = new SortedSingleLinkedList();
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
		m_previous = m_cursor;
		m_cursor = n;
		m_ocanRemove = true;
		return n.m_object;
	}

	public void resetIterator()
	{
		m_cursor = m_head;
		m_previous = null;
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
		m_previous.m_next = m_cursor.m_next;
		m_cursor = m_previous;
		m_previous = null;
		m_ocanRemove = false;
		m_nsize--;
	}

	public int size()
	{
		return m_nsize;
	}

	/**
	 * Inserts a node for object after p and returns it. An insertion right before the
	 * iterator's node keeps removePrevious() valid.
	 */
	private Node insertAfter(Node p, SmartComparable object)
	{
		Node n = new Node(object);
		n.m_next = p.m_next;
		p.m_next = n;
		if (p == m_previous)
			m_previous = n;
		m_nsize++;
		return n;
	}

	/**
	 * One sorted walk over both lists.
	 */
	private void merge(TokenList list, float offset, int mode)
	{
		SmartComparable[] tokens = getTokens(list);
		Node p = m_head;
		for (int i = 0; i < tokens.length; i++)
		{
			SmartComparable o = tokens[i];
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
	 * The tokens of list in order, read without moving the iterator of a SortedSingleLinkedList
	 * or a SortedList.
	 */
	static SmartComparable[] getTokens(TokenList list)
	{
		SmartComparable[] tokens = new SmartComparable[list.size()];
		int i = 0;
		if (list instanceof SortedSingleLinkedList)
		{
			for (Node p = ((SortedSingleLinkedList)list).m_head.m_next; p != null; p = p.m_next)
				tokens[i++] = p.m_object;
		}
		else if (list instanceof SortedList)
		{
			return ((SortedList)list).getTokens();
		}
		else
		{
			list.resetIterator();
			SmartComparable sc;
			while ((sc = list.getNext()) != null)
				tokens[i++] = sc;
		}
		return tokens;
	}

	private static class Node
	{
		SmartComparable m_object;
		Node m_next;

		Node(SmartComparable object)
		{
			m_object = object;
		}
	}
}
