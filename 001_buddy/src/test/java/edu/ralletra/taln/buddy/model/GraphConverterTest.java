package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.parser.graph.GraphParser;
import edu.ralletra.taln.buddy.parser.graph.ParseException;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.junit.Test;

public class GraphConverterTest
{

	/**
	 * Test method for 'edu.ralletra.taln.buddy.model.GraphConverter.str(IGraph)'
	 * @throws ParseException
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	@Test
	public final void test() throws FileNotFoundException, UnsupportedEncodingException, ParseException
	{
		// Fails with NullPointerException if the sample is not on the classpath.
		URL url = this.getClass().getResource("/samples/tal.str");
		// The sample is read as UTF-16, and only the first parsed graph is converted.
		IGraph s = GraphParser.parse(url.getPath(), "UTF-16").get(0);
		// There are no assertions, so the test passes whenever parsing and conversion throw
		// nothing.
		System.out.println(GraphConverter.str(s));
	}

}
