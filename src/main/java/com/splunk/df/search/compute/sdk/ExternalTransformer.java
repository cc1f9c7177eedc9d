/*
 * Transformer contract: it takes a context, reports its name, maps operator symbols to operators
 * and their params, and transforms a dataset.
 */
package com.splunk.df.search.compute.sdk;

public interface ExternalTransformer extends ExternalConstants {

	 ExternalDistributedDataset transform(ExternalDistributedDataset input, ExternalOperatorParams params);


    void setContext(ExternalTransformerContext context);

    String getName();

    ExternalDistributedOperator getOperator (String operatorSymbol);

	ExternalOperatorParams params (ExternalOperatorParams paramsForTransformer, String operatorSymbol);
}
