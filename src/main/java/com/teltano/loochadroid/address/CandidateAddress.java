package com.teltano.loochadroid.address;

import b.a.j;

import java.io.Serializable;

/**
 * Serializable holder for one ICE candidate. Ports are kept as strings, and the real address and
 * port stay null unless set.
 */
public class CandidateAddress implements Serializable {

    private String address;
    private String port;
    private String type;
    private String realAddress;
    private String realPort;
    
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    /**
     * Returns the port as set by setPort. When built by fromCandidate, this is the decimal text of
     * an int.
     */
    public String getPort2() {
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
     * Address and port come from candidate.f(). The real address and port are copied only when n()
     * is non-null; otherwise toString prints them as "null".
     */
    public static CandidateAddress fromCandidate(b.a.b.b_2 candidate) {
        CandidateAddress candidateAddress = new CandidateAddress();
        candidateAddress.setAddress(candidate.f().b());
        candidateAddress.setPort(candidate.f().getPort() + "");
        candidateAddress.setType(candidate.a().toString());
        j turnAddress = candidate.n();
        if(turnAddress!=null){
            candidateAddress.setRealAddress(turnAddress.b());
            candidateAddress.setRealPort(turnAddress.getPort() + "");
        }
        return candidateAddress;
    }
    
}
