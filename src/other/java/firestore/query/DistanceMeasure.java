/*
 * Names three distance measures, each holding its name converted by ValueConverter into a
 * PipelineValue; the public constructor converts any other name the same way.
 */
package firestore.query;

import pipeline.PipelineValue;
import values.ValueConverter;

public final class DistanceMeasure {
    
	public static final DistanceMeasure EUCLIDEAN = new DistanceMeasure("euclidean");
    
    public static final DistanceMeasure COSINE = new DistanceMeasure("cosine");
    
    public static final DistanceMeasure DOT_PRODUCT = new DistanceMeasure("dot_product");
    
    public final PipelineValue wireValue;
    
    public DistanceMeasure(String name) {
    	wireValue = ValueConverter.fromString(name);
    }
  }
