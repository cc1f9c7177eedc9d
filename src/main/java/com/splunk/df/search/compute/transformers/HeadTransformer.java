package com.splunk.df.search.compute.transformers;

import com.google.common.collect.ImmutableList;
import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class HeadTransformer implements Transformer {

    static final Logger logger = Logger.getLogger(HeadTransformer.class);
    
    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
        return _transform(ctx, dd, (HeadCommand)qcmd, streaming);
    }

    private static DistributedDataset applyName(DistributedDataset dataset) {
        dataset.setName(HeadTransformer.class.getName());
        return dataset;
    }

    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset inputdd, final HeadCommand headCmd, boolean streaming) {
        
        // Set the limit number
        long limit = headCmd.getLimit() == null ? 0L : Long.parseLong(headCmd.getLimit().toString());
        if (limit < 0) {
            throw new IllegalArgumentException(String.format("Limit value needs to be a positive number"));
        }

        // Verify that the limit is within allowed boundaries.
        long maxLimit = Utils.getMaxLimitRecords();
        if (limit > maxLimit) {
            logger.warn(String.format("limit: %d is greater than max allowed limit: %d, "
                + "will be capped at max limit", limit, maxLimit));
        }
        // The limit is capped at the configured maximum, so a request such as 1000 with a maximum
        // of 500 yields 500.
        limit = Math.min(maxLimit, limit);
        final long finalLimit = limit;
        
        DistributedDataset outputdd = inputdd;
        {
            CommandNode source = headCmd.getSource();
            boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(headCmd, source); 
            if (executeExternal) {
                // applyname below to make sure same stage id is not assigned to new stages that get cut
                outputdd = applyName(BaseTransformerFactory.getInstance().transform(outputdd, headCmd, ctx));
                // If we are using base transformer then cut the stage and include all the records
                outputdd = applyName(outputdd.cacheDisk());
                logger.debug(" will execute base transformer to input create dataset");
            } else {
                Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(source);
                // If a sort was applied in the source command - We can set an aggressive limit: Similar to how sort sets
                // a limit to head so as to make sure downstream commands do not get more than required values.
                if (t instanceof SortTransformer) {
                    // The sort reads this limit while its transform runs; it is removed right
                    // after so later commands do not inherit it.
                    ctx.addContext("headImposedLimit", (int)limit);
                    logger.info(String.format("since the source is a sort transformer setting the head imposed limit to: %d", limit));
                }
                logger.debug(String.format("Using source transformer - %s", source.getCommandName()));
                outputdd  = applyName(t.transform(outputdd, source, streaming, ctx));
                ctx.removeContext("headImposedLimit");
            }
        }
        
        IWherePredicate wherePredicate = headCmd.getPredicate();
        if (wherePredicate != null) {
            final ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
            final Node predicateNode = expressionEvaluator.prepare(wherePredicate.getNode());
            final boolean fillNull = headCmd.getNullIsMatch().getValue();
            MapPartitioner evalExpression = new MapPartitioner() {
                private static final long serialVersionUID = 1L;
                @Override
                public Iterator<SearchResult> mapPartitions(int partitionId,
                    Iterator<SearchResult> in) {
                	LinkedList<SearchResult> fifo = new LinkedList<>();
                	boolean stop = false;
                	while (in.hasNext()) {
                		SearchResult searchResult = in.next();
                		// Once the limit is reached or a false predicate is seen, remaining
                		// records are drained but dropped.
                		if (stop || (finalLimit != 0L && fifo.size() >= finalLimit)) {
                			continue;
                		}
                		Row row = new Row(SearchResultFactory.convert(searchResult.getDataMap()));
                		Utils.convertMultivalueFromStringToArray(searchResult, row);
                		// Records whose predicate gives no Boolean are dropped from the partition
                		// entirely.
                		Object eval = expressionEvaluator.evaluate(predicateNode, row, fillNull);
                		if (eval instanceof Boolean) {
                			boolean evalResult = (boolean)eval;
                			searchResult.setField(SearchResult.FieldMeta.newFieldMeta("__evalResult__"), evalResult);
                			fifo.add(searchResult);
                			// The first failing record is kept and tagged false so later stages
                			// can find the partition where matching stopped.
                			if (!evalResult) {
                				stop = true;
                			}
                		}
                	}
                	return fifo.iterator();
                }

                @Override
                public boolean repartition() {
                	// No need to repartition. The data is already re-parted from the previous command
                	// And we need to make sure that the data does not move around from one partition
                	// to another to provide deterministic output.
                    return false; 
                }

                @Override
                public FieldExtractor.ExtractionHint fieldExtractionHint() {
                    return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
                }

                @Override
                public String desc() {
                    return "headTransformerWhereProcessing";
                }
            };
            outputdd = applyName(outputdd.transform(evalExpression));
            
            MapPartitioner extractDirtyPartitionIds = new MapPartitioner() {
                private static final long serialVersionUID = 1L;
                // The stop flag lives on the partitioner, not inside the call, so it is shared by
                // every partition this instance handles.
                boolean stop = false;

				@Override
                public Iterator<SearchResult> mapPartitions(int partitionId,
						Iterator<SearchResult> in) {
					LinkedList<SearchResult> fifo = new LinkedList<>();
					while (in.hasNext()) {
						SearchResult searchResult = in.next();
						if (stop) {
							continue;
						}
						Object eval = searchResult.getFieldValue(SearchResult.FieldMeta.newFieldMeta("__evalResult__"));
						if (eval instanceof Boolean) {
							boolean evalResult = (boolean) eval;
							if (!evalResult) {
								// Each partition that hit a false predicate emits one record
								// holding only its partition id.
								SearchResult.FieldMeta[] fieldNames = {SearchResult.FieldMeta.newFieldMeta("partition_id")};
								Object[] fieldValues = {partitionId};
								SearchResult newSearchResult = SearchResultFactory.getInstance().createSearchResult(fieldNames, fieldValues);
								fifo.add(newSearchResult);
								stop = true;
							}
						}
					}
	            	return fifo.iterator();
	            }

				@Override
                public boolean repartition() {
                	// No need to repartition. The data is already re-parted from the previous command
                	// And we need to make sure that the data does not move around from one partition
                	// to another to provide deterministic output.
					return false; 
                }

				@Override
                public FieldExtractor.ExtractionHint fieldExtractionHint() {
					return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
                }

				@Override
                public String desc() {
					return "headTransformerExtractDirtyParids";
                }
			};
			
			DistributedDataset ddWithDirtySplitIndex = applyName(outputdd.transform(extractDirtyPartitionIds));
			// Sorting by partition id ascending puts the earliest partition that stopped matching
			// first.
			ddWithDirtySplitIndex = applyName(ddWithDirtySplitIndex.sort(ImmutableList.of(new SortNode("partition_id", SortOrder.ASC, FieldType.NUM))));
			int dirtyPartitionId;
			if (ddWithDirtySplitIndex.count() > 0) {
                dirtyPartitionId = (Integer) ddWithDirtySplitIndex.retrieve(1).get(0).getFieldValue(SearchResult.FieldMeta.newFieldMeta("partition_id"));
			} else {
			    // -1 means no partition saw a failing predicate, so every partition passes through
			    // unchanged.
			    dirtyPartitionId = -1;
			}
			
			Boolean keeplast = headCmd.getKeeplast().getValue();
			MapPartitioner extractByDirtyPartitionId = new MapPartitioner() {
				private static final long serialVersionUID = 1L;

				@Override
                public Iterator<SearchResult> mapPartitions(int partitionId,
						Iterator<SearchResult> in) {
					// Partitions before the first failing one pass whole, later ones are emptied,
					// and only the failing one is trimmed.
					if (dirtyPartitionId < 0) {
						return in;
					}
					if (partitionId < dirtyPartitionId) {
						return in;
					}
					if (partitionId > dirtyPartitionId) {
						return new ArrayList<SearchResult>().iterator();
					}
					LinkedList<SearchResult> fifo = new LinkedList<>();
					boolean stop = false;
					while (in.hasNext()) {
						SearchResult searchResult = in.next();
						if (stop) {
							continue;
						}
						Object eval = searchResult.getFieldValue(SearchResult.FieldMeta.newFieldMeta("__evalResult__"));
						if (eval instanceof Boolean) {
							boolean evalResult = (boolean) eval;
							if (!evalResult) {
								stop = true;
								// With keeplast the record that failed the predicate is kept as
								// the last output row.
								if (keeplast) {
									fifo.add(searchResult);
								}
							} else {
								fifo.add(searchResult);
							}
						}
					}
	            	return fifo.iterator();
	            }

				@Override
                public boolean repartition() {
                	// No need to repartition. The data is already re-parted from the previous command
                	// And we need to make sure that the data does not move around from one partition
                	// to another to provide deterministic output.
					return false; 
                }

				@Override
                public FieldExtractor.ExtractionHint fieldExtractionHint() {
					return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
                }

				@Override
                public String desc() {
					return "headTransformerExtractDirtyParId";
                }
			};
			outputdd = applyName(outputdd.transform(extractByDirtyPartitionId));
            MapPartitioner removeEvaluationResult = new MapPartitioner() {
                private static final long serialVersionUID = 1L;

                @Override
                public Iterator<SearchResult> mapPartitions(int partitionId,
                        Iterator<SearchResult> in) {
                    LinkedList<SearchResult> fifo = new LinkedList<>();
                    while (in.hasNext()) {
                        SearchResult searchResult = in.next();
                        // The temporary evaluation flag is removed so it never appears in the
                        // results.
                        searchResult.unsetField(SearchResult.FieldMeta.newFieldMeta("__evalResult__"));
                        fifo.add(searchResult);
                    }
                    return fifo.iterator();
                }

                @Override
                public boolean repartition() {
                    // No need to repartition. The data is already re-parted from the previous command
                    // And we need to make sure that the data does not move around from one partition
                    // to another to provide deterministic output.
                    return false;
                }

                @Override
                public FieldExtractor.ExtractionHint fieldExtractionHint() {
                    return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
                }

                @Override
                public String desc() {
                    return "headTransformerRemoveEvalResult";
                }
            };
            outputdd = applyName(outputdd.transform(removeEvaluationResult));
        }
        
        // Now apply the limit
        if (limit > 0) {
            // This constraint is put in globally on the dataset
            outputdd = applyName(outputdd.limit(limit));
            logger.debug(String.format("Limit set on dataset: %d", limit));
        }
        
        return outputdd;
    }

    @Override
    public String name() {
        return "HeadTransformer";
    }

}
