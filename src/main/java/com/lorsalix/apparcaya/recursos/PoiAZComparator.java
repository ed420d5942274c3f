/*
 * Orders Poi objects with favourites first, then by nombre using String.compareTo, which is
 * case-sensitive; a null second argument puts the first one ahead.
 */
package com.lorsalix.apparcaya.recursos;

import java.util.Comparator;

public class PoiAZComparator implements Comparator<Poi> {

    @Override
    public int compare(Poi poi1, Poi poi2) {
    	
    	if (poi2 != null){
	    	
    		if (poi1.isFavorito() && !poi2.isFavorito()){
	    		return -1;
        	}else if (!poi1.isFavorito() && poi2.isFavorito()){
        		return 1;
        	}else {
        		return poi1.getNombre().compareTo(poi2.getNombre());
        	}
        		
        }else {
        	return -1;
        }	
    }

}
