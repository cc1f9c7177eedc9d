/*
 * Engine-neutral handle on a partitioned collection of search results. Transformations such as
 * transform, sort, join, union, dedup and limit return a DistributedDataset, so calls chain into a
 * pipeline. retrieve, count and foreach hand back results or apply an action. Each dataset also
 * carries a field-extraction hint, the fields used by the last reduce, a context and its engine.
 */
package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.transformers.FieldExtractor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public interface DistributedDataset extends ComputeEngineConstants
{
	public Iterator<SearchResult> retrieve();
	
	public List<SearchResult> retrieve(int n);
	
	/**
	 * The transform overloads pick behavior by operator kind: per-record mapping, per-partition
	 * mapping with an optional partition count, one-to-many explosion, reduction, filtering or
	 * reporting.
	 */
	public DistributedDataset transform(Mapper mapper);
	
	public DistributedDataset transform(MapPartitioner mapPartitioner);
	
	public DistributedDataset transform(MapPartitioner mapPartitioner, int requestedPartitions);

	public DistributedDataset transform(Exploder exploder);
	
	public DistributedDataset transform(Reducer reducer);

	public DistributedDataset transform(Filter filter);
	
	/** sorts the data by the sort command into the given number of partitions */
	public DistributedDataset sort(SortCommand cmd, int partitions);
	
	/**
	 * Unlike the command form, this sort takes orderings directly and has no partition count
	 * parameter.
	 */
	public DistributedDataset sort(List<IOrdering> order);
	
	public long count();
	
	public DistributedDataset cacheMem();
	
	public DistributedDataset repartition(int n);
	
	public DistributedDataset reverse();
	
	public DistributedDataset last(long num); 
	
	public DistributedDataset limit(long num);
	
	public DistributedDataset join(DistributedDataset other, JoinCommand cmd, boolean outer, boolean keepEmpty);
	
	public int partitions();
	
	public FieldExtractor.ExtractionHint fieldExtractionHint();
	
	public DistributedDataset transform(Reporter reporter);
	
	public DistributedDataset resetSearchResults(List<SearchResult> structs, int partitions);
	
	/** fields used by the last reduce stage */
	public HashSet<FieldMeta> getReducedByFields();
	
	public DistributedDataset union(List<DistributedDataset> others, UnionCommand cmd, boolean unionCreate);
	
	public DistributedDataset customUnion(UnionCommand cmd);
	
	public DistributedDataset empty(FieldExtractor.ExtractionHint hint);
	
	/** applies the actor to each record in the distributed dataset */
	public void foreach(Actor actor); 
	
	/**
	 * setSriDD and getsriDD attach and read another dataset on this one; the setter returns a
	 * dataset so calls can be chained.
	 */
	public DistributedDataset setSriDD(DistributedDataset sriDD);
	
	public DistributedDataset getsriDD();
	
	public void setContext(ComputeEngineContext ctx);
	
	public DistributedDataset dedup(DedupCommand cmd, boolean unionCreate);

	public boolean ordered();
	
	public DistributedDataset cacheDisk();

	public DistributedDataset setExtractionHint(FieldExtractor.ExtractionHint hint);
	
	/**
	 * Takes a target partition count like repartition does.
	 */
	public DistributedDataset coalesce(int partitions);
	
	public ComputeEngine engine();
	
	/** sets the name for this distributed dataset */
	public DistributedDataset setName(String name);
}
