/*
 * Stores one block of a partitioned graph as parallel arrays indexed by local slot, where slot =
 * node id - index. Ids are handed out consecutively from index, so slots 0..size-1 are in use and
 * any capacity above that is spare. Neighbour lists hold their count in element 0, and content is
 * kept as an IndexedMap id. createEdge and buildIn turn ids into slots by subtracting index, so
 * both endpoints must fall in this block; GraphD handles edges between blocks.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.IndexedMap;

import java.util.Iterator;

public final class GraphP extends AbstractGraph {

	private int size;
	/**
	 * First global id of this block; it is zero until setIndex is called.
	 */
	int index;

	protected int[][] m_out;
	protected int[][] m_in;
	protected int[] m_content;
	protected int[] m_type;
	/**
	 * Block width checked by fits, set through setMax.
	 */
	private int maxNodes;

	/**
	 * initialCapacity only sets the array lengths; size starts at 0.
	 */
	public GraphP(int initialCapacity) {
		super();
		m_out = new int[initialCapacity][];
		m_in = new int[initialCapacity][];
		m_content = new int[initialCapacity];
		m_type = new int[initialCapacity];

	}

	

	@Override
	public final int size() {
		return size;
	}

	@Override
	public final boolean isEmpty() {
		return size == 0;
	}

	@Override
	public final int createNode() {
		// size is incremented before growing, so the new slot is size - 1: with index 1000 and two
		// nodes stored, this returns 1002.
		ensureCapacity(++size);
		return index + size - 1;
	}

	@Override
	public final int createNode(int type){
		ensureCapacity(++size);
		setType(index + size - 1,type);
		return index + size - 1;
	}
	@Override
	public final  int createNode(String content){
		ensureCapacity(++size);
		setContent(index + size - 1,content);
		return index + size - 1;
	}
	@Override
	public final  int createNode(int type,String content){
		ensureCapacity(++size);
		setType(index + size - 1,type);
		setContent(index + size - 1,content);
		return index + size - 1;
	}

	
	@Override
	public final void createEdge(int s, int t){
		int rs = s - index;
		m_out[rs] = ensureCapacity(m_out[rs]);
		int[] tarray = m_out[rs];

		tarray[0]++;
		tarray[tarray[0]] = t;

		int ts = t - index;
		m_in[ts] = ensureCapacity(m_in[ts]);
		tarray = m_in[ts];

		tarray[0]++;
		tarray[tarray[0]] = s;
	}
	
	/**
	 * A null list becomes int[5]; a list whose count + 2 exceeds its length grows to count * 3 / 2
	 * + 2.
	 */
	private int[] ensureCapacity(int[] array) {
		if(array == null) {
			return new int[5];
		}

		if(array[0]+2 > array.length) {
			int[] oldArray = array;
			int newCapacity = ((array[0]*3)/2)+2;
		    if (newCapacity < array[0]+2)
		        newCapacity = array[0]+2;
		    array = new int[newCapacity];
		    System.arraycopy(oldArray, 0, array, 0, oldArray[0]+1);
		}

		return array;
	}

	
	@Override
	public final int getType(int i){
		
		
		return  m_type[i - index];
		
	}
	@Override
	public final void setType(int i,int type){
		 m_type[i - index]=type;
	}
	/**
	 * Cuts the node arrays to size and each out list to exactly count + 1, so the next edge on a
	 * trimmed node regrows it. In lists keep their lengths; only the outer in array is cut.
	 */
	@Override
	public void trim() {
		if(size<m_out.length) {
			int[][] oldOut = m_out;
			int[][] oldIn = m_in;
			int[] oldContent = m_content;
			int[] oldType = m_type;
			
			m_out = new int[size][];
			System.arraycopy(oldOut, 0, m_out, 0, size);
			for (int i=0; i<size; i++) {
				if(m_out[i] != null) {
					int[] cp = m_out[i];
					m_out[i] = new int[cp[0]+1];
					System.arraycopy(cp, 0, m_out[i], 0, cp[0]+1);
				}
			}
			
			m_content = new int[size];
			System.arraycopy(oldContent, 0, m_content, 0, size);
			
			m_type = new int[size];
			System.arraycopy(oldType, 0, m_type, 0, size);
			if(m_in!=null) {
				m_in = new int[size][];
				System.arraycopy(oldIn, 0, m_in, 0, size);
			}
		}
	}
	public final void setContentId(int nid,int content){
		m_content[nid-index]=content;
	}
	@Override
	public final void setContent(int nid,String content){
		m_content[nid-index]=IndexedMap.put(content);
	}
	@Override
	public final int[] getOutNodes(int s){
		return m_out[s-index];
	}
	@Override
	public final int[] getInNodes(int i){
		return m_in[i-index];
	}
	@Override
	public final String getContent(int i){
		return IndexedMap.get(m_content[i-index]);
	}
	@Override
	public final int getContentId(int i){
		return m_content[i-index];
	}
	/**
	 * Discards any existing in lists and rebuilds them from the out lists, adding sources in
	 * ascending slot order. The outer array has length size, with no spare slots until
	 * ensureCapacity grows it.
	 */
	public void buildIn(){
		m_in=new int[size][];
		for(int i=0; i<size; i++) {
			if(m_out[i]!=null){
				for(int k=1; k<=m_out[i][0]; k++) {
					m_in[m_out[i][k]-index] = ensureCapacity(m_in[m_out[i][k]-index]);
					int[] tarray = m_in[m_out[i][k]-index];
					tarray[0]++;
					tarray[tarray[0]] = index + i;
				}
			}
		}
	}

	
	
	/**
	 * Types are masked with IGraph.MASK first, so bits outside the mask do not change the count.
	 */
	public int countNodes(int type){
		int c=0;
		for(int i=0;i<size;i++){
			if((m_type[i]&IGraph.MASK)==type)
				c++;
		}
		return c;
	}
	
	public int capacity() {
		return m_content.length;
	}
	
	/**
	 * Grows all four slot arrays together to length * 3 / 2 + 1, or to minCapacity if that is
	 * larger; length 10 becomes 16. New slots start null or 0.
	 */
	private void ensureCapacity(int minCapacity) {
        if (minCapacity > m_content.length) {
        	int[][] oldOut = m_out;
			int[][] oldIn = m_in;
			int[] oldContent = m_content;
			int[] oldType = m_type;
			
        	int newCapacity = (m_content.length*3)/2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            
            m_out = new int[newCapacity][];
            System.arraycopy(oldOut, 0, m_out, 0, oldOut.length);
            
            m_in = new int[newCapacity][];
            System.arraycopy(oldIn, 0, m_in, 0, oldIn.length);
            
            m_content = new int[newCapacity];
            System.arraycopy(oldContent, 0, m_content, 0, oldContent.length);
            
            m_type = new int[newCapacity];
            System.arraycopy(oldType, 0, m_type, 0, oldType.length);
        }
    }
	public final void setIndex(int i){
		index=i;
	}

	public boolean hasInEdges() {
		return m_in!=null;
	}

	public int getOut(int s, int e) {
		return 0;
	}

	public int getOutCount(int n) {
		return 0;
	}

	public int getInCount(int n) {
		return 0;
	}

	public int getIn(int n, int i) {
		return 0;
	}

	@Override
	public Iterator<Integer> iterator() {
		return null;
	}
	
	/**
	 * True for ids in [index, index + maxNodes).
	 */
	public boolean fits(int nodeId) {
		return this.index <= nodeId && nodeId < this.index + maxNodes;
	}

	public void setMax(int i) {
		maxNodes = i;
	}

}
