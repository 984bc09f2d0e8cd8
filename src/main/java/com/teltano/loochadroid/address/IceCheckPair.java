/*
 * Holds up to two CandidatePair values and prints them joined by "@".
 */
package com.teltano.loochadroid.address;

import java.io.Serializable;

public class IceCheckPair implements Serializable {

    private CandidatePair first;
    
    private CandidatePair second;

    public CandidatePair getFirst() {
        return first;
    }

    public void setFirst(CandidatePair first) {
        this.first = first;
    }

    public void setSecond(CandidatePair second) {
        this.second = second;
    }
    
    /**
     * Both null give an empty string; a null first with a set second gives a string that starts
     * with "@".
     */
    public String toString(){
    	String result = "";
    	if(first!=null){
    		result = result+first.toString();
    	}
    	if(second!=null){
    		result = result+"@"+second.toString();
    	}
    	
    	return result;
    }
    
}
