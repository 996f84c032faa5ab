/*
 * Keeps a growable list of strings in an array whose capacity can exceed the logical size, so only
 * the first size slots count. Adding goes through ensureCapacity, which grows the array by delta
 * slots at a time, and removals shift later elements left to close the gap.
 */
package com.quatetro.query.selection;

public class PStringVector {
    private String[] data;
    private int size,delta;

    public PStringVector(int initialCapacity, int delta) {
        super();
        // With a capacity of zero or less, the array stays null until the first add allocates it.
        if (initialCapacity>0) data = new String[initialCapacity];
        size=0;
        // A delta of zero or less becomes 1, so each growth adds at least one slot.
        this.delta=delta<=0?1:delta;
    }
    public PStringVector(int initialCapacity) {
        this(initialCapacity,64);
    }
    public PStringVector() {
        this(0);
    }

    public final int size() {
        return size;
    }
    
    public final synchronized String elementAt(int i) {
        return data[i];
    }
    public final synchronized String[] getElementArray() {
        // Copies exactly size elements, so the caller never sees spare capacity.
        if (size>0 ) {
            String[] s = new String[size];
            System.arraycopy(data,0,s,0,size);
            return s;
        } else return new String[0];
    }
    
    public final boolean contains(String e) {
        return indexOf(e)>=0;
    }
    public final int indexOf(String e) {
        return indexOf(e,0);
    }
    public final synchronized int indexOf(String e,int start) {
        for (int i=start;i<size;i++) {
            // A null slot matches only a null search value, and other slots match by equals.
            if (data[i]==null) {
                if (e==null) return i;
            } else if (data[i].equals(e)) return i;
        }
        return -1;
    }
    
    public final synchronized void setElementAt(String e,int i) {
        data[i]=e;
    }
    public final synchronized void addElement(String e) {
        ensureCapacity(size + 1);
        data[size++] = e;
    }
    private final void ensureCapacity(final int x) {
        if ((data==null) || (data.length<x)) {
            // For example, delta 64 and x 1 gives a 64-slot array, while length 64 needing 65
            // grows to 128.
            if (data==null) data=new String[Math.max(delta,x)];
            else {
                String[] d2 = new String[Math.max(data.length + delta,x)];
                System.arraycopy(data, 0, d2, 0, data.length);
                this.data = d2;
            }
        }
    }
    public final synchronized void insertElementAt(String e,int i) {
        if (i>=size) addElement(e);
        else {
            ensureCapacity(size+1);
            // Capacity is at least size+1 here, so shifting the tail right by one frees slot i
            // without losing any counted element.
            System.arraycopy(data,i,data,i+1,data.length-i-1);
            data[i]=e;
            size++;
        }
    }
    public final synchronized void removeAllElements() {
        // Only the count is reset, and the array keeps its capacity for reuse.
        size=0;
    }
    public final synchronized void removeElement(String e) {
        int i=indexOf(e);
        if (i>=0) removeElementAt(i);
    }
    public final synchronized void removeElementAt(int index) {
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }
    public final synchronized void removeItems(int start,int len) {
        // Out-of-range requests are ignored. For example, with size 5, start 1 and len 2, elements
        // 3 and 4 move to 1 and 2, and size becomes 3.
        if ((len>=0)&&(start>=0)&&(start+len<=size)) {
            System.arraycopy(data, start + len, data, start, size - start - len);
            size-=len;
        }
    }
    

    public final synchronized void sort() {
        int len = size();
        // Exchange sort into ascending compareTo order, taking quadratic time.
        for (int i=0;i<len-1;i++)
            for (int j=i+1;j<len;j++)
                if (data[i].compareTo(data[j])>0) {
                    String s = data[i];
                    data[i]=data[j];
                    data[j]=s;
                }
    }    
}
