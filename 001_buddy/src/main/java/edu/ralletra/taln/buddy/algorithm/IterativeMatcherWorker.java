/*
 * Callable task whose call method always returns null instead of an InstanceGraph, so any Future
 * wrapping this worker yields null from get.
 */
package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.graph.InstanceGraph;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public final class IterativeMatcherWorker implements Callable<InstanceGraph>
{
	/** Default logger
     */
    private static Logger logger = Logger.getLogger(IterativeMatcherWorker.class);

	@Override
	public InstanceGraph call() throws Exception
	{
		return null;
	}
}
