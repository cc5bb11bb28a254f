/*
 * Describes one byte edit as a name, an Operation and two byte arrays, the old data and the new
 * data. The arrays are stored as given and exposed through plain getters and setters. Operation
 * gives each simple kind one bit and each compound kind the OR of its parts, so contains is true
 * when two kinds share any bit.
 */
package com.meltatia.virtualprinter.monitor.filter;

public class Edition {

	private String mName;
	private Operation mOperation;
	private byte[] mOldData;
	private byte[] mNewData;

	public Edition(String name, Operation operation, byte[] oldData, byte... newData) {
		this.mName = name;
		this.mOperation = operation;
		this.mOldData = oldData;
		this.mNewData = newData;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public Operation getmOperation() {
		return mOperation;
	}

	public void setmOperation( Operation mOperation ) {
		this.mOperation = mOperation;
	}

	public byte[] getmOldData() {
		return mOldData;
	}

	public void setmOldData( byte[] mOldData ) {
		this.mOldData = mOldData;
	}

	public byte[] getmNewData() {
		return mNewData;
	}

	public void setmNewData( byte[] mNewData ) {
		this.mNewData = mNewData;
	}

	public static enum Operation {
		/**
		 * Simple constants hold 1 << n. AllInsert holds bits 2 to 5 (value 60), and Replace holds
		 * bits 7 and 3 (value 136), so Replace.contains(Remove) is true.
		 */
		Remove(7), InsertAtBOL(5), InsertAtLeft(4), InsertAtRight(3), InsertAtEOL(2), UsingOldValue(1), Ignored(0), AllInsert(
				InsertAtBOL, InsertAtLeft, InsertAtRight, InsertAtEOL), Replace(Remove, InsertAtRight), MoveToBOL(Remove,
				InsertAtBOL, UsingOldValue);

		private int bits = 0;

		private Operation( int bit ) {
			this.bits = 1 << bit;
		}

		private Operation( Operation... operations ) {
			for (Operation op : operations) {
				if (op != null) {
					this.bits |= op.bits;
				}
			}
		}

		public boolean contains( Operation op ) {
			if (op != null && (this.bits & op.bits) != 0) {
				return true;
			}
			return false;
		}

		/**
		 * This changes the shared enum constant itself, so every user of that constant sees the
		 * change; a null o leaves bits as they are.
		 */
		public void edit( Operation o, boolean add ) {
			int base = o == null ? 0 : o.bits;
			if (add) {
				this.bits |= base;
			}
			else
				this.bits &= ~base;
		}
	}
}
