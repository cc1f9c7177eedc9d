package com.splunk.df.search.compute.transformers.aggregatevalues;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class SparklineAggregateValue extends BaseAggregateValue {
    static final Logger logger = Logger.getLogger(SparklineAggregateValue.class);
    /**
     * TreeMap keeps timestamps in ascending key order.
     */
    private Map<Long, String> sparklineMap = new TreeMap<>();


    /**
     * Takes in the item to accumulate the sparkline series for. Adds the sparkline series to the existing map
     * of sparkline series in the aggregate box and return itself.
     * @param item the map with timestamp key and sparkline series to be added with.
     * @return the updated aggregate value
     */

    @Override
    public AggregateValue accumulate(Object item) {
        // Only a HashMap item passes the assert and cast; a TreeMap item throws
        // ClassCastException, while the aggregate overload accepts any Map.
        assert item instanceof HashMap;
        Map<Long, String> mapToBeCombined=(HashMap<Long, String>)item;
        combineWithCurrentMap(mapToBeCombined);
        return this;
    }

    /**
     * Combines the given sparkline map into the current sparkline map by matching their key.
     * @param map1 sparkline map to combine
     */

    private void combineWithCurrentMap(Map<Long, String> map1) {
        Iterator it = map1.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, String> pair = (Map.Entry<Long, String>)it.next();
            String valueStr="";
            // A key already present is merged field by field; a new key's series is stored as is.
            if( sparklineMap.get(pair.getKey())!=null){
                valueStr=combineValueStrings(pair.getValue(), sparklineMap.get(pair.getKey()));
            }else{
                valueStr=pair.getValue();
            }
            sparklineMap.put(pair.getKey(), valueStr);
        }
    }

    /**
     * Combines two sparkline series.
     * for eg. statsStr1 = a=300&b=400&c=400&min=100&max=300&v=430
     *      statsStr2 = a=100&b=100&c=10&min=100&max=200&v=430
     *      output: a=400&b=500&c=410&min=100&max=300&v=430,430
     * @param statsStr1 the sparkline series to be used to combine
     * @param statsStr2 the sparkline series with which it needs to be combined
     * @return the combined sparkline series
     */
    private String combineValueStrings(String statsStr1, String statsStr2) {
        // Fields of the incoming series are folded into map2, the stored series, which becomes the
        // result.
        Map<String, String> map1=convertValueStringToMap(statsStr1);
        Map<String, String> map2=convertValueStringToMap(statsStr2);
        Iterator it = map1.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = (Map.Entry<String, String>)it.next();
            if(map2.get(pair.getKey())!=null){
                Object updatedVal;
                // max and min keep the larger or smaller value and are compared as BigDecimal, so
                // text like "1.0" and "1" compares numerically.
                if(pair.getKey().equals("max")){
                    BigDecimal val1 = new BigDecimal(pair.getValue());
                    BigDecimal val2 = new BigDecimal(map2.get(pair.getKey()));
                    updatedVal = val1.compareTo(val2)<0?val2:val1;
                }else if(pair.getKey().equals("min")){
                    BigDecimal val1 = new BigDecimal(pair.getValue());
                    BigDecimal val2 = new BigDecimal(map2.get(pair.getKey()));
                    updatedVal = val1.compareTo(val2)<0?val1:val2;
                }else if(pair.getKey().equals("v")){
                    // v values are concatenated rather than summed. For example, "430" and "430"
                    // give "430,430".
                    updatedVal = pair.getValue()+","+map2.get(pair.getKey());
                }else{
                    // Every other shared key is summed as a decimal, and a non-numeric value
                    // throws NumberFormatException. For example, a=300 plus a=100 gives 400.
                    BigDecimal val1 = new BigDecimal(pair.getValue());
                    BigDecimal val2 = new BigDecimal(map2.get(pair.getKey()));
                    updatedVal = val1.add(val2);
                }
                map2.put(pair.getKey(), updatedVal.toString());
            }else{
                map2.put(pair.getKey(), pair.getValue());
            }
        }
        return joinMap(map2);
    }

    /**
     * Converts the sparkline series string to the map.
     * @param statsValuesStr
     * @return map containing all the key, values present in the series string
     */
    public Map<String, String> convertValueStringToMap(String statsValuesStr) {
        Map<String, String> statsMap=new HashMap<>();
        // Expects key=value pairs joined by "&"; a pair without "=" throws
        // ArrayIndexOutOfBoundsException at kvArray[1].
        String[] kvPair=statsValuesStr.split("&");
        for (String keyVal:kvPair){
            String[] kvArray=keyVal.split("=");
            String val =kvArray[1];
            // Repeated v entries are joined with commas; any other repeated key keeps only its
            // last value.
            if(kvArray[0].equals("v") && statsMap.get("v")!=null){
                val=String.format("%s,%s", statsMap.get("v"), val);
            }
            statsMap.put(kvArray[0],val);
        }
        return statsMap;
    }

    /**
     * Converts the map to the sparkline string
     * @param map
     * @return Sparkline string. Key value pairs of map separated by & delimiter
     */
    public String joinMap(Map<String, String> map) {
        StringBuffer stringBuffer = new StringBuffer();
        // Output field order follows HashMap iteration, not the order in the input string.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            stringBuffer.append(entry.getKey());
            stringBuffer.append("=");
            stringBuffer.append(entry.getValue());
            stringBuffer.append("&");
        }
        // Drops the trailing "&"; an empty map gives an empty string.
        if (stringBuffer.length() > 0) {
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        return stringBuffer.toString();
    }
    /**
     * Accumulates the given map into the sparkline map aggregate box
     * @param aggregateValue the aggregate value to be accumulated in the aggregate box
     */

    @Override
    public AggregateValue accumulate(AggregateValue aggregateValue) {
        assert aggregateValue instanceof SparklineAggregateValue;
        Map<Long, String> mapToBeCombined=(Map<Long, String>)aggregateValue.getValue();
        combineWithCurrentMap(mapToBeCombined);
        return this;
    }

    /**
     * Returns the aggregated sparkline maps
     * @return the aggregated sparkline value
     */

    @Override
    public Object getValue() {
        return sparklineMap;
    }
}
