/*
 * Base for serializable distributed operators, each exposing a field-extraction hint and a text
 * description.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.compute.transformers.FieldExtractor;

import java.io.Serializable;

public interface DistributedOperator extends Serializable
{
	public FieldExtractor.ExtractionHint fieldExtractionHint();
	
	public String desc();
}
