/*
 * Holds one ICE candidate's address, port and type as strings, plus the related address and port
 * when the candidate has one. fromCandidate fills it from an ice4j Candidate, and toString joins
 * all five fields with "|" separators.
 */
package com.teltano.loochadroid.address;

import org.ice4j.TransportAddress;
import org.ice4j.ice.Candidate;

import java.io.Serializable;

public class CandidateAddress implements Serializable {

    private String address;
    /**
     * Kept as a decimal string; fromCandidate makes it by appending the int port to an empty
     * string, so port 5000 becomes "5000".
     */
    private String port;
    private String type;
    /**
     * There is no getter for this field or realPort, so they are read only through toString.
     */
    private String realAddress;
    private String realPort;
    
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getPort() {
        return port;
    }
    public void setPort(String port) {
        this.port = port;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    
    public void setRealAddress(String address){
    	this.realAddress = address;
    }
    
    public void setRealPort(String port){
    	this.realPort = port;
    }
    
    public String toString(){
    	return "address=:" + this.address + "|port=:" + this.port + "|type=:" + this.type
    			+"|realAddress=:" + this.realAddress + "|realPort=:" + this.realPort;
    }
    
    /**
     * Address and port come from the transport address. The real address and port are copied only
     * when the related address is non-null; otherwise toString prints them as "null".
     */
    public static CandidateAddress fromCandidate(Candidate<?> candidate) {
        CandidateAddress candidateAddress = new CandidateAddress();
        candidateAddress.setAddress(candidate.getTransportAddress().getHostAddress());
        candidateAddress.setPort(candidate.getTransportAddress().getPort() + "");
        // The type string is the candidate type's toString, which RtpManager compares against
        // "host", "prflx" and "srflx".
        candidateAddress.setType(candidate.getType().toString());
        TransportAddress turnAddress = candidate.getRelatedAddress();
        if(turnAddress!=null){
            candidateAddress.setRealAddress(turnAddress.getHostAddress());
            candidateAddress.setRealPort(turnAddress.getPort() + "");
        }
        return candidateAddress;
    }
    
}
