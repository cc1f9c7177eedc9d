/*
 * Builds the ids for each phase of one distributed search and tracks which ones are still
 * outstanding. Every getNextSid call makes a remote form (with "remote_" and the search head
 * signature), which it returns, and a sent form, which it keeps, both numbered from one shared
 * phase counter. addUpdateFSHSid and syncFSHSidList move ids out of the regular collections and
 * into fshSidList, while AddUpdatedFSHSidList adds prefixed ids there. The getters expose the
 * collections, and reset starts numbering again at 1.
 */
package com.splunk.df.search;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

public class DFSSidGenerator {

	static final Logger logger = Logger.getLogger(DFSSidGenerator.class);
	/**
	 * Sent forms ("prd.ph<n>_<sid>") of regular phases still awaiting an update; getToSendSidList
	 * hands out this same list, not a copy.
	 */
	private ArrayList<String> toSendSidList;
	private LinkedHashSet<String> remoteSidList;
	/**
	 * Ids recorded as FSH ones: regular ids converted by addUpdateFSHSid plus ids added by
	 * AddUpdatedFSHSidList and syncFSHSidList.
	 */
	private LinkedHashSet<String> fshSidList; 
	private LinkedHashSet<String> fshRemoteSidList;
	private LinkedHashSet<String> toSendfshRemoteSidList;
	
	/**
	 * One counter serves regular and FSH-scaled ids, so their ph numbers never repeat within a
	 * generator until reset sets it back to 1.
	 */
	private int index;
	private String sid;
	private String shSignature;
	private String localSid;
	//FSH
	private String fshSid;
	private String fshBaseSid;
	private boolean isBaseFSHSidSet;
	
	public DFSSidGenerator(String shSig, String sid, String offset) {
		this.shSignature = shSig;
		this.localSid = sid;
		// The offset is put directly before the sid, e.g. offset "o" and sid "42" give "o42".
		this.fshSid = offset + sid;
		this.sid = sid;
		this.toSendSidList = new ArrayList<String>();
		this.remoteSidList = new LinkedHashSet<String>();
		this.fshSidList = new LinkedHashSet<String>();
		this.fshRemoteSidList = new LinkedHashSet<String>();
		this.toSendfshRemoteSidList = new LinkedHashSet<String>();
		this.index = 1;
		this.isBaseFSHSidSet = false;
	}
	
	public String getBaseSid() {
		return sid;
	}
	
	public String getNextSid(boolean isFshScaledSid) {
		if (isFshScaledSid) return getFSHScaledSid();
		else return getRegularSid();
	}

	// shSignature_fshScaled_prd.ph1_fshSid (in remote)
	// remote_shSignature_fshScaled_prd.ph1_fshSid (in SH)
	private String getFSHScaledSid() {
		// Only the first FSH-scaled call sets fshBaseSid, so getFshBaseSid returns null until
		// then.
		if (!isBaseFSHSidSet) {
			isBaseFSHSidSet = true;
			fshBaseSid = String.format("fshScaled_%s", fshSid);
		}
		// E.g. signature "sh1", index 2 and fshSid "o42" give "remote_sh1_fshScaled_prd.ph2_o42";
		// the sent form below is the same without "remote_".
		String remoteFSHSearch = String.format("remote_%s_fshScaled_prd.ph%d_%s", shSignature, index, fshSid);
		fshRemoteSidList.add(remoteFSHSearch);
		String toSendRemoteFSHSearch = String.format("%s_fshScaled_prd.ph%d_%s", shSignature, index, fshSid);
		toSendfshRemoteSidList.add(toSendRemoteFSHSearch);
		index++;
		return remoteFSHSearch;
	}
	
	// prd.ph1_sid (to send)
	// remote_shSignature_prd.ph1_sid (at base SH)
	private String getRegularSid() {
		// E.g. signature "sh1", index 1 and sid "42" give "remote_sh1_prd.ph1_42", and the sent
		// form is "prd.ph1_42".
		String remoteSearch = String.format("remote_%s_prd.ph%d_%s", shSignature, index, localSid);
		remoteSidList.add(remoteSearch);
		
		String toSendSid = String.format("prd.ph%d_%s", index, localSid);
		index++;
		toSendSidList.add(toSendSid);
		return remoteSearch;
	}
	
	/**
	 * Both forms of the id must still be tracked, or IllegalStateException is thrown; the sent
	 * form is removed before the remote form is checked. The substring keeps the underscore after
	 * "remote", so "remote_sh1_prd.ph1_42" becomes "fsh_regular_sh1_prd.ph1_42".
	 */
	public String addUpdateFSHSid(String remoteSid) {
		logger.info("Incoming remoteSid --> " + remoteSid);
		//replace remote with custom fsh prefix so that base SH can identify
		String regularFshSid = "fsh_regular" + remoteSid.substring("remote_".length()-1);
		//remote_ prefix removed in toSend
		String toSend = toSendPart(remoteSid);
		
		//Use this toSend to track if sid is present
		if (toSendSidList.contains(toSend)) {
			toSendSidList.remove(toSend);	
		} else {
			throw new IllegalStateException(String.format("sid=%s should have been present but is missing, inconsistent state", remoteSid));
		}
		
		if (remoteSidList.contains(remoteSid)) {
			remoteSidList.remove(remoteSid);
			fshSidList.add(regularFshSid);
			return regularFshSid;
		}
		else {
			throw new IllegalStateException(String.format("sid=%s should have been present but is missing, inconsistent state", remoteSid));
		}
	}
	
	public ArrayList<String> getRemoteSidList() {
		// A copy, in the order ids were made, so callers cannot change the set.
		return new ArrayList<String>(remoteSidList);
	}
	
	public ArrayList<String> getToSendSidList() {
		// The live list: callers that change it change this generator's tracking.
		return toSendSidList;
	}
	
	public ArrayList<String> getFSHRemoteSidList() {
		return new ArrayList<String>(fshSidList);
	}
	
	/**
	 * The FSH-scaled collections and fshBaseSid are left as they are, so after a reset old scaled
	 * ids remain while phase numbers restart at 1.
	 */
	public void reset() {
		 index = 1;
		 toSendSidList.clear();
		 fshSidList.clear();
		 remoteSidList.clear();
	}
	
	public ArrayList<String> getScaledFSHToSendSidList() {
		return new ArrayList<String>(toSendfshRemoteSidList);
	}
	
	public ArrayList<String> getScaledFSHSidList() {
		return new ArrayList<String>(fshRemoteSidList);
	}
	
	//prefix each sid in the list with fsh_remote_<shSignature>_ and record it in fshSidList
	public void AddUpdatedFSHSidList(ArrayList<String> toUpdateList) {
		// The caller's list is rewritten in place, keeping its order; e.g. with signature "sh1",
		// "prd.ph1_42" becomes "fsh_remote_sh1_prd.ph1_42".
		ArrayList<String> updatedFSH = new ArrayList<>();
		for (int i = 0; i < toUpdateList.size(); i++) {
			//convert this to fsh_remote_<shSignature>_<sid>
			String updatedFSHSid = String.format("fsh_remote_%s_%s", shSignature, toUpdateList.get(i));
			updatedFSH.add(updatedFSHSid);
			
			if (!fshSidList.contains(updatedFSHSid)) {
				fshSidList.add(updatedFSHSid);
			}
		}
		toUpdateList.clear();
		toUpdateList.addAll(updatedFSH);
	}
	//synchronize toSend with fshSidList
	public void syncFSHSidList(String sid, ArrayList<String> scaledFshSidToSendList, ArrayList<String> scaledFshSidist) {
		//remove the sid from remoteSidList and toSendSidList
		removeSid(sid);
		//now add the received ones
		toSendfshRemoteSidList.addAll(scaledFshSidToSendList);
		// These ids go in as given, with no prefix, unlike AddUpdatedFSHSidList; ids already
		// present are not added twice.
		fshSidList.addAll(scaledFshSidist);		
	}
	
	/**
	 * The part of a remote sid from its "prd" on, as it is sent; the search head signature before
	 * it may itself contain "prd".
	 */
	private String toSendPart(String remoteSid) {
		// The search for "prd" begins after "remote_<signature>" when that prefix is present. E.g.
		// signature "prd1": "remote_prd1_prd.ph3_42" is searched from index 11, "prd" is found at
		// 12, and the result is "prd.ph3_42".
		String prefix = "remote_" + shSignature;
		return remoteSid.substring(remoteSid.indexOf("prd", remoteSid.startsWith(prefix) ? prefix.length() : 0));
	}

	/**
	 * Ids missing from either collection are skipped without an error, unlike in addUpdateFSHSid.
	 */
	private void removeSid(String toRemove) {
		if (remoteSidList.contains(toRemove)) {
			remoteSidList.remove(toRemove);
		}
		
		String sidToDelete = toSendPart(toRemove);
		if (toSendSidList.contains(sidToDelete)) {
			toSendSidList.remove(sidToDelete);
		}
	}
	
	public String getFshBaseSid() {
		return fshBaseSid;
	}
}
