/*
 * Supplies the ordered list of classes that DFSKryoRegistrator registers with Kryo, and a helper
 * that builds instances of a class through its public constructors. CLASSES is filled once, when
 * this class is initialised. Scala-internal entries are looked up by name through getClassObject.
 * getClasses returns that list, or a longer copy with comma-separated extra names appended at the
 * end. A name that cannot be loaded is logged and replaced by String.class, so building the list
 * never stops on a bad name.
 */
package com.splunk.df.search.compute.spark;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.clearspring.analytics.stream.cardinality.RegisterSet;
import com.jayway.jsonpath.Configuration;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandProperties;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.EstimateCountFactory;
import com.splunk.df.search.FSHMetricsInfo;
import com.splunk.df.search.FSHMetricsInfoList;
import com.splunk.df.search.FSHSerializableJobsInfo;
import com.splunk.df.search.FSHSidToPeerList;
import com.splunk.df.search.FSHSplunkExecutionType;
import com.splunk.df.search.FederatedDataSetInfo;
import com.splunk.df.search.FederatedDataSetInfoList;
import com.splunk.df.search.FederatedDeploymentInfo;
import com.splunk.df.search.SplunkFederatedMetaInfo;
import com.splunk.df.search.SplunkReleaseVersion;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultImpl;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.objects._Long;
import com.splunk.df.search.compute.objects._String;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.AggregatorFactory;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountAndSumAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountSumAndSumSqAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.DistinctCountAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.EdcErrorAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.EdcErrorInfo;
import com.splunk.df.search.compute.transformers.aggregatevalues.EstimateQuantileValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.HyperLogLogAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ListAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.OrderAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.QuantileValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.RangeAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.SetAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.SparklineAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ThresholdAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.TimeAndValAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ValuesAndCountsAggregateValue;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.HyperLogLogUtils;
import com.tdunning.math.stats.MergingDigest;
import com.tdunning.math.stats.TDigest;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.spark.util.collection.CompactBuffer;
import org.objenesis.instantiator.ObjectInstantiator;

public class KryoRegisteredClassHolder {
    /**
     * Declared before CLASSES so that it is already set when the array initialiser calls
     * getClassObject, whose failure path logs through it. If it were declared below CLASSES, it
     * would still be null at that point.
     */
    static Logger logger = Logger.getLogger(KryoRegisteredClassHolder.class);

    /**
     * Kryo gives out registration IDs in the order classes are registered, so the position of each
     * entry is part of the wire format. The writing JVM and the reading JVM must build the same
     * list, and new entries belong at the end.
     */
    public static final Class CLASSES[] = {
            String.class,
            Long.class,
            Integer.class,
            Double.class,
            SearchResultImpl.class,
            Pair.class,
            SearchResultFactory.TimeField.class,
            SearchResultFactory.StringField.class,
            SearchResultFactory.IPAddress.class,
            SearchResultFactory.NullField.class,
            SearchObject.class,
            _Long.class,
            _String.class,
            Class.class,
            HashMap.class,
            Random.class,
            TreeMap.class,
            CommandProperties.class,
            Object[].class,
            String[].class,
            Long.class, Integer.class, Double.class, ArrayList.class, List.class, long[].class,
            Set.class, HashSet.class,
            StringBuffer.class,
            HyperLogLog.class,
            RegisterSet.class,
            byte[].class,
            TDigest.class,
            ByteBuffer.class,
            MergingDigest.class,
            AtomicLong.class,
            double[].class,
            int[].class,
            CommandNode.class,
            CommandProperties.class,
            ExpressionEvaluator.class,
            HeadCommand.class,
            IWherePredicate.class,
            Node.class,
            HostPort.class,
            StringNode.class,
            Configuration.class,
            SplunkSearchEndpoint.class,
            SplunkFederatedMetaInfo.class,
            HostPort.class,
            FSHSplunkExecutionType.class,
            getClassObject("scala.collection.mutable.WrappedArray$ofRef"),
            getClassObject("scala.reflect.ClassTag$$anon$1"),
            CompactBuffer[].class,
            AggregateFunction.class,
            AggregatorFactory.BaseAggregator.class,
            AggregatorFactory.CountAggregator.class,
            AggregatorFactory.CountAndSumAggregator.class,
            AggregatorFactory.DistinctValuesAggregator.class,
            AggregatorFactory.ValuesAndCountsAggregator.class,
            AggregatorFactory.EarliestAggregator.class,
            AggregatorFactory.LatestAggregator.class,
            AggregatorFactory.TimeValueAggregator.class,
            AggregatorFactory.TimeValueAggregator.COMPARE_FUNCTION.class,
            AggregatorFactory.ThresholdValueAggregator.class,
            AggregatorFactory.ThresholdValueAggregator.THRESHOLD_FUNCTION.class,

            AggregatorFactory.MaxAggregator.class,
            AggregatorFactory.MinAggregator.class,
            AggregatorFactory.RangeAggregator.class,
            AggregatorFactory.SparklineValuesAggregator.class,
            AggregatorFactory.CountSumAndSumSqAggregator.class,
            AggregatorFactory.OrderedValuesAggregator.class,
            AggregatorFactory.ValuesListAggregator.class,
            AggregatorFactory.EstimatedDistinctCountAggregator.class,
            AggregatorFactory.EstimatedQuantileAggregator.class,
            AggregatorFactory.EstimatedDistinctCountErrorAggregator.class,
            AggregatorFactory.DistinctCountAggregator.class,
            AggregatorFactory.QuantileAggregator.class,
            CountAggregateValue.class,
            DistinctCountAggregateValue.class,
            CountAndSumAggregateValue.class,
            CountSumAndSumSqAggregateValue.class,
            HyperLogLogAggregateValue.class,
            HyperLogLogUtils.class,
            EstimateQuantileValue.class,
            QuantileValue.class,
            OrderAggregateValue.class,
            OrderAggregateValue.COMPARE_FUNCTION.class,
            RangeAggregateValue.class,
            SetAggregateValue.class,
            SparklineAggregateValue.class,
            ThresholdAggregateValue.class,
            ThresholdAggregateValue.THRESHOLD_FUNCTION.class,
            TimeAndValAggregateValue.class,
            TimeAndValAggregateValue.COMPARE_FUNCTION.class,
            ValuesAndCountsAggregateValue.class,
            EdcErrorAggregateValue.class,
            EdcErrorInfo.class,
            ListAggregateValue.class, getClassObject("scala.reflect.ClassTag$GenericClassTag"),
            Object.class, FSHMetricsInfo.class,
            LinkedHashMap.class,
            BigDecimal.class,
            SearchResult.FieldMeta.class,
            SearchResult.FieldMeta[].class,
            SearchResult.FieldType.class,
            SearchResult.SRHashMap.class,
            SplunkReleaseVersion.class,
            FederatedDataSetInfo.class,
            FederatedDeploymentInfo.class,
            FederatedDataSetInfoList.class,
            FSHSerializableJobsInfo.class,
            SplunkSearchEndpoint.class,
            FederatedDataSetInfoList.class,
            FSHSidToPeerList.class,
            FSHMetricsInfo.class,
            FSHMetricsInfoList.class,
            SearchResult.SRContext.class,
            EstimateCountFactory.ConstEstimateCounter.class,
            EstimateCountFactory.TstatsEstimateCounter.class,
    };

    /**
     * Loads a class by name with Class.forName, which also initialises it. Any Throwable is caught
     * and logged, and String.class is returned instead. This includes a missing class or a failing
     * static initialiser, so one bad name never aborts the static set-up of CLASSES.
     */
    private static Class getClassObject(String name) {
        Class c;
        try {
            c = Class.forName(name);
            return c;
        } catch (Throwable t) {
            logger.error(String.format("Could not load class: %s for registering into Kryo", name));
            // String.class is already registered, so this entry adds no new class. If the named
            // class loads on one JVM but not on another, the two lists differ from this position
            // onward.
            return String.class;
        }
    }

    /**
     * Gives a default argument for each constructor parameter type: -1 in the matching boxed type
     * for Integer, Double, Long and Float, and null for every other type. Only the boxed classes
     * are compared, so primitive types such as int.class also get null. Example: a (Long, String)
     * constructor gets -1L and null.
     */
    private static Object getDefaultParam(Class c) {
        if (c.equals(Integer.class)) {
            return -1;
        } else if (c.equals(Double.class)) {
            return -1.0;
        } else if (c.equals(Long.class)) {
            return -1l;
        } else if (c.equals(Float.class)) {
            return -1.0f;
        } else
            return null;
    }

    /**
     * Returns an Objenesis ObjectInstantiator whose newInstance builds a new object of c on each
     * call. It takes the first constructor from getConstructors. A no-argument constructor is
     * called directly; any other is called with getDefaultParam values. The constructor lookup
     * runs inside every newInstance call, not once here.
     */
    public static ObjectInstantiator getObjectInstantiator(Class c) {
        ObjectInstantiator oi = new ObjectInstantiator() {
            public Object newInstance() {
                try {
                    // getConstructors returns only public constructors, in no particular order, so
                    // when there are several of them, which one gets used is not fixed.
                    Constructor[] ctors = c.getConstructors();
                    // only the first public ctor is considered; every path below returns
                    for (int i = 0, len = ctors.length; i < len; i++) {
                        Constructor ctor = ctors[i];
                        int paramsCount = ctor.getParameterCount();
                        if (paramsCount == 0) { // empty ctor is present
                            logger.info(String
                                    .format("class %s has more than one ctor but empty ctor will be used to create new instance",
                                            c.getName()));
                            return c.newInstance();
                        }
                        // Example: a public (Integer, Double) constructor gets params [-1, -1.0];
                        // a public (String) constructor gets [null].
                        Class[] paramTypes = ctor.getParameterTypes();
                        Object[] params = new Object[paramsCount];
                        for (int j = 0; j < paramsCount; j++) {
                            Class paramType = paramTypes[j];
                            Object param = getDefaultParam(paramType);
                            params[j] = param;
                        }
                        logger.info(String.format("class %s is constructed with %d params", c.getName(), paramsCount));
                        return ctor.newInstance(params);
                    }
                    // Reached only when getConstructors returned an empty array, that is, when c
                    // has no public constructor.
                    logger.info(String
                            .format("class %s has only empty ctor and will be constructed that way", c.getName()));
                    return c.newInstance();
                } catch (Throwable t) {
                    // Failures, including an exception thrown by the constructor itself, are
                    // logged at info level with their cause and rethrown wrapped in a
                    // RuntimeException that names c.
                    logger.info(String.format("could not instantiate object of class: %s, reason: %s", c.getName(),
                            t.getMessage()), t);
                    throw new RuntimeException(String.format("could not instantiate object of class: %s", c.getName()),
                            t);
                }
            }
        };

        return oi;
    }

    /**
     * Returns CLASSES itself when no extra names are given; otherwise returns a new array holding
     * CLASSES followed by the extra classes in the given order. Appending keeps the built-in
     * classes at the same positions, so their Kryo IDs do not move.
     */
    public static final Class[] getClasses(String extraClasses) {
        // Null, empty and all-whitespace input all count as having no extras. The shared array is
        // returned rather than a copy, so callers must not write into it.
        if (extraClasses == null || extraClasses.trim().length() == 0) {
            return CLASSES;
        }
        // Example: "a.B, c.D" splits into "a.B" and " c.D", and each is trimmed before loading.
        // "a.B,,c.D" also yields an empty name, which fails to load and adds String.class.
        // Trailing commas add nothing, because split drops trailing empty strings.
        String[] classNames =  extraClasses.split(",");
        // Arrays.asList gives a fixed-size view backed by CLASSES; copying it into an ArrayList
        // allows add and leaves CLASSES untouched.
        List<Class> classList = new ArrayList<Class>(Arrays.asList(CLASSES));
        
	    	for (String className : classNames) {
	    		try {
	    			Class candidateClass = getClassObject(className.trim());
	    			classList.add(candidateClass);
	    		} catch (DFSException e) {
	    			// let's avoid exception in this case - just skip bad class while still add others
	    		}
	    	}
	    	// Passing a zero-length array lets toArray allocate a Class[] of the right size.
	    	return classList.toArray(new Class[0]);
    }
}
