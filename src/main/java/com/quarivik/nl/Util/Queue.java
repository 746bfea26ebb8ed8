/*
 * Singly linked FIFO queue that keeps an empty sentinel element at its tail. put fills that
 * sentinel and appends a new one, and first returns the head's object and unlinks the head.
 */
package com.quarivik.nl.Util;

public class Queue {
	private Element first = null;
	private Element last = null;

	public class Element {
		private Element next;
		private Object object;

		public void setObject(Object o) {
			object = o;
		}
		public Object getObject() {
			return object;
		}
		public void setNext(Element e) {
			next = e;
		}
		public Element getNext() {
			return next;
		}
	}
	//end class Element

	public Object first() {
		Object o = first.getObject();
		remove();
		return o;
	}

	public boolean isEmpty() {
		if (first != null) {
			// A head holding no object is the sentinel, so a queued null also makes the queue look
			// empty.
			if (first.getObject() == null) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	public void remove() {
		if (first != null) {
			first = first.getNext();
		}
	}

	public void put(Object o) {
		if (first == null || last == null) {
			first = new Element();
			last = first;
		}

		last.setObject(o);
		last.setNext(new Element());
		last = last.getNext();
	}
} //end class Queue
