/*
 * Reads a binary automaton file into a graph. The file is read in this order: a table from 16-bit
 * keys to strings, a list of key pairs, node and arc counts, a final-state bitmap, then three
 * bit-packed arrays. These give each node's first arc, each arc's pair index and each arc's target
 * node. Each arc becomes a RELATION node labelled with its pair's text and linked source to
 * relation to target. The le flag picks the byte order of every multi-byte field.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.Graph;
import edu.ralletra.taln.buddy.model.graph.IGraph;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class TwoLevelMachine {

	/**
	 * Text stored for key 0 when the file's table has no entry for it.
	 */
	public final static String BOC="<>";
	
	/**
	 * Placed between the left and right halves of a pair label.
	 */
	public final static char DPX = '\uF000';
	/**
	 * Keeps the bit buffer max to its low 32 bits after each left shift.
	 */
	private final static long OXF = 0x0ffffffffl;
	
	public IGraph graph;
	public HashSet<Integer> finalStates;

	/**
	 * try-with-resources closes the stream even when parsing throws.
	 */
	public static TwoLevelMachine importTLA(String filename, boolean le) throws IOException
	{
		try (FileInputStream stream = new FileInputStream(filename)) {
			return importTLA(stream, le);
		}
	}
	
	public static TwoLevelMachine importTLA(FileInputStream stream, boolean le) throws IOException
	{
		TwoLevelMachine tl = new TwoLevelMachine();
		tl.graph = new Graph();
		int j=0;
		
		FileChannel fc = stream.getChannel();
		int size = (int) fc.size();
		int b,b2,b3,b4;
		// All later reads go through index j in file order, so reordering any read block shifts
		// every field after it.
		MappedByteBuffer mbf = fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
		// skip the leading header byte
		j++;
		if(le) {
			b2 = mbf.get(j++);
			b = mbf.get(j++); // entries
		} else {
			b = mbf.get(j++); // entries
			b2 = mbf.get(j++);
		}
		// skip the byte following the entry count
		j++;
		//an int on 2 bytes
		int entries = (b2&0x0ff)<<8 | (b&0x0ff);		

		StringBuffer sb = new StringBuffer();
		Hashtable<Integer,StringBuffer> tab = new Hashtable<Integer,StringBuffer>();
		for(int i=0;i<entries;i++)
		{
			if(le) {
				b2 = mbf.get(j++);// key  
				b = mbf.get(j++);
			} else {
				b = mbf.get(j++); // key
				b2 = mbf.get(j++);
			}
			//an int on 2 bytes
			int k = (b2&0x0ff)<<8 | (b&0x0ff);

			int c;
			// Each string ends at a zero byte; every byte is masked to 0..255 and appended as the
			// char with that code.
			while((c=mbf.get(j++)) != 0)
			{
				c &= 0x0ff;
				sb.append((char)c);
			}

			// For a repeated key the first string is kept.
			StringBuffer ts = tab.get(k);
			if (ts==null)
				tab.put(k, sb); 

			sb = new StringBuffer();
		}

		if (tab.get(0)==null) {
			tab.put(0, new StringBuffer(BOC));
		}

		if(le) {
			b2 = mbf.get(j);
			j++;
			b = mbf.get(j);
			j++;
		} else {
			b = mbf.get(j);
			j++;
			b2 = mbf.get(j);
			j++;
		}
		long pairs = (b2&0x0ff)<<8 | (b&0x0ff);

		// Renders each key as its table string, or as the char with that code if the key is absent
		// (key 97 gives a), joined by DPX.
		class Pair 
		{
			int l,r;

			@Override
			public String toString() 
			{
				StringBuffer sb = new StringBuffer();
				if (tab.get(l)==null)
					sb.append((char)l);
				else
					sb.append(tab.get(l));
				sb.append(DPX);
				if (tab.get(r)==null)
					sb.append((char)r);
				else
					sb.append(tab.get(r));
				return sb.toString();
			}

		};

		ArrayList<Pair> tlist = new ArrayList<Pair>(); 

		for(int i=0;i<pairs;i++)
		{
			int l; 
			int r;
			if(le) {
				b2 = mbf.get(j);
				j++;
				b = mbf.get(j);
				j++;
			} else {
				b = mbf.get(j);
				j++;
				b2 = mbf.get(j);
				j++;
			}
			l = (b2&0x0ff)<<8 | (b&0x0ff);
			if(le) {
				b2 = mbf.get(j);
				j++;
				b = mbf.get(j);
				j++;
			} else {
				b = mbf.get(j);
				j++;
				b2 = mbf.get(j);
				j++;
			}
			r = (b2&0x0ff)<<8 | (b&0x0ff);
			Pair p = new Pair();
			p.l = l;
			p.r = r;
			tlist.add(p);
		}

		if(le) {
			b4 = mbf.get(j);
			j++;
			b3 = mbf.get(j);
			j++;
			b2 = mbf.get(j);
			j++;
			b = mbf.get(j);
			j++;
		} else {
			b = mbf.get(j);
			j++;
			b2 = mbf.get(j);
			j++;
			b3 = mbf.get(j);
			j++;
			b4 = mbf.get(j);
			j++;
		}

		int nodes = ((b4&0x0ff)<<24)+((b3&0x0ff)<<16)+((b2&0x0ff)<<8)+(b&0x0ff);
		
		if(le) {
			b4 = mbf.get(j);
			j++;
			b3 = mbf.get(j);
			j++;
			b2 = mbf.get(j);
			j++;
			b = mbf.get(j);
			j++;
		} else {
			b = mbf.get(j);
			j++;
			b2 = mbf.get(j);
			j++;
			b3 = mbf.get(j);
			j++;
			b4 = mbf.get(j);
			j++;
		}
		
		int arcs = ((b4&0x0ff)<<24)+((b3&0x0ff)<<16)+((b2&0x0ff)<<8)+(b&0x0ff);
		
		HashSet<Integer> tFinal = new HashSet<Integer>();

		// One bit per node, highest bit of each byte first: a byte 0x80 marks only the first of
		// its eight nodes final.
		int bit = 0;
		for(int i=0;i<nodes;i++)
		{
			if(bit==0)
			{
				b = mbf.get(j);
				j++;
				bit = 8;
			}
			bit--;
			if((b&(1<<bit))!=0)
			{
				tFinal.add(i);
			}
		}

		// Each entry needs enough bits for 0..arcs: arcs=5 gives ceil(log2 6) = 3.
		int bits = (int)Math.ceil(Math.log(arcs+1)/Math.log(2));
		long max = 0;
		long tmp = 0;
		bit=0;
		int[] firstArc = new int[nodes+1];
		// max holds unread bits left-aligned and bit counts them. Each step takes the top bits
		// bits; if bit goes negative, the value ran past the buffer. The next 32-bit word is then
		// loaded, and its top -bit bits are ORed in as the value's low bits. Example: bits=3,
		// bit=2 leaves bit=-1, so one bit comes from the new word and bit becomes 31.
		for(int i=0;i<=nodes;i++)
		{
			tmp = (max >> (32-bits));
			firstArc[i] = (int)tmp;
			max <<= bits;
			max &= OXF;
			bit-=bits;
			if(bit<0)
			{
				if(le) {
					b4 = mbf.get(j);
					j++;
					b3 = mbf.get(j);
					j++;
					b2 = mbf.get(j);
					j++;
					b = mbf.get(j);
					j++;
				} else {
					b = mbf.get(j);
					j++;
					b2 = mbf.get(j);
					j++;
					b3 = mbf.get(j);
					j++;
					b4 = mbf.get(j);
					j++;
				}
				max = (b4&0xffL)<<24 | (b3&0xffL)<<16 | (b2&0xffL)<<8 | (b&0xffL);
				tmp = (max >> (32+bit));
				firstArc[i] |= (int)tmp;
				max <<= -bit;
				max &= OXF;
				bit+= 32;
			}

		}

		// Pair indices need ceil(log2 pairs) bits: 5 pairs give 3.
		bits = (int)Math.ceil(Math.log(pairs)/Math.log(2));
		max = 0;
		bit=0;
		String[] label = new String[arcs+1];
		for(int i=0;i<arcs;i++)
		{
			tmp = (max >> (32-bits));
			max <<= bits;
			max &= OXF;
			bit-=bits;
			if(bit<0)
			{
				if(le) {
					b4 = mbf.get(j);
					j++;
					b3 = mbf.get(j);
					j++;
					b2 = mbf.get(j);
					j++;
					b = mbf.get(j);
					j++;
				} else {
					b = mbf.get(j);
					j++;
					b2 = mbf.get(j);
					j++;
					b3 = mbf.get(j);
					j++;
					b4 = mbf.get(j);
					j++;
				}
				max = (b4&0xffL)<<24 | (b3&0xffL)<<16 | (b2&0xffL)<<8 | (b&0xffL);
				tmp |= (max >> (32+bit));
				max <<= -bit;
				max &= OXF;
				bit+= 32;

			}
			label[i] = IndexedMap.get(IndexedMap.put(tlist.get((int)tmp).toString()));

		}

		bits = (int)Math.ceil(Math.log(nodes)/Math.log(2));
		max = 0;
		bit=0;
		int[] target = new int[arcs];
		for(int i=0;i<arcs;i++)
		{
			tmp = (max >> (32-bits));
			target[i] = (int)tmp;
			max <<= bits;
			max &= OXF;
			bit-=bits;

			if(bit<0)
			{
				if(le) {
					b4 = mbf.get(j);
					j++;
					b3 = mbf.get(j);
					j++;
					b2 = mbf.get(j);
					j++;
					b = mbf.get(j);
					j++;
				} else {
					b = mbf.get(j);
					j++;
					b2 = mbf.get(j);
					j++;
					b3 = mbf.get(j);
					j++;
					b4 = mbf.get(j);
					j++;
				}
				max = (b4&0xffL)<<24 | (b3&0xffL)<<16 | (b2&0xffL)<<8 | (b&0xffL);
				tmp = (max >> (32+bit));
				tmp &=OXF;
				target[i] |= (int)tmp;
				max <<= -bit;
				max &= OXF;
				bit+= 32;
			}
		}

		// Node i owns arcs firstArc[i] to firstArc[i+1]-1, so firstArc [0,2,2,3] gives source
		// [0,0,2]; j is reused here as the arc counter.
		int[] source = new int[arcs]; 
		j=0;
		for(int i=0;i<nodes;i++)
		{
			for(int k=firstArc[i];k<firstArc[i+1];k++)
			{
				source[j]=i;
				j++;
			}
		}
		
		for(int j4=0;j4<nodes;j4++)
			tl.graph.createNode();
		
		// State nodes are created first so that the indices in source and target can be passed
		// straight to createEdge.
		for(int i=0;i<arcs;i++)
		{
			int r = tl.graph.createNode(IGraph.RELATION, label[i]);
			tl.graph.createEdge(source[i], r);
			tl.graph.createEdge(r, target[i]);
		}
		
		tl.finalStates = tFinal;
		return tl;
	}
	
}
