/*
 * Pairs a local and a remote CandidateAddress. fromPair builds one from an ice4j candidate pair,
 * and toString prints it as local&remote.
 */
package com.teltano.loochadroid.address;

import java.io.Serializable;

public class CandidatePair implements Serializable {

    private CandidateAddress local;
    
    private CandidateAddress remote;

    public CandidateAddress getLocal() {
        return local;
    }

    public void setLocal(CandidateAddress local) {
        this.local = local;
    }

    public CandidateAddress getRemote() {
        return remote;
    }

    public void setRemote(CandidateAddress remote) {
        this.remote = remote;
    }
    
    /**
     * Both sides must be set first; a null local or remote throws a NullPointerException here.
     */
    public String toString(){
    	return local.toString() + "&" + remote.toString();
    }
    
    /**
     * The pair's local candidate fills the local side and its remote candidate the remote side.
     */
    public static CandidatePair fromPair(org.ice4j.ice.CandidatePair pair) {
        CandidatePair candidatePair = new CandidatePair();
        
        candidatePair.setLocal(CandidateAddress.fromCandidate(pair.getLocalCandidate()));
        candidatePair.setRemote(CandidateAddress.fromCandidate(pair.getRemoteCandidate()));
        return candidatePair;
    }
    
    
}
