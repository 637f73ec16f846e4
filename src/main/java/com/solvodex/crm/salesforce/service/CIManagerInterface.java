package com.solvodex.crm.salesforce.service;

import com.solvodex.crm.salesforce.domain.Sandbox;
import com.solvodex.crm.salesforce.sobjects.SandboxProcess;
import com.solvodex.crm.salesforce.sobjects.UserLoginResult;

/**
 * Operations the command-line invoker runs against the ciManager bean, which implements them in
 * CIManager.
 */
public interface CIManagerInterface {

    /**
     * Stores the sandbox and returns its id, which callers use for later status, refresh and
     * delete calls.
     */
    public String create(UserLoginResult userLoginResult, Sandbox sandbox);

    /**
     * Replaces the stored status of every incomplete sandbox with the status reported by the
     * remote process.
     */
    public void updatePendingSandBoxStatus(UserLoginResult userLoginResult);

    /*
     * This method picks up an available sandbox instance
     */
    public Sandbox getAvailableSandBox();

    /*
     *  Update build info
     */
    public void updateBuildStatus(String sandboxName, String buildStatus);

    /*
     *  Start build on available sandbox
     */
    public Sandbox startBuildUsingAvailableSandBox(String branchName);

    /*
    *  refreh failed instances
    */
    public void refreshFailedJobs(UserLoginResult userLoginResult, int delayInHours);

    /*
    *  refreh success instances
    */
    public void refreshSuccessJobs(UserLoginResult userLoginResult, int delayInHours);

    /*
    *  refresh by sandbox id
    */
    public void refreshJob(UserLoginResult userLoginResult, String sandboxInfoId);

    /*
    *  find the sandbox  by sandbox name
    */
    public Sandbox findByName(String name);

    /*
    *  removes or deregister sandbox
    */
    public boolean delete(UserLoginResult userLoginResult, String sandboxInfoId);

    /*
    *  Gets the status of sandbox  create and deploy process
    */
    public SandboxProcess getStatus(UserLoginResult userLoginResult, String sandboxInfoId);

    /*
    * save or update sandbox
    */
    public void save(Sandbox sandbox);

    /*
    *  Update OAUTH client secret and id
    */
    public void updateClientInfo(String sandboxName, String clientId, String clientSecret);

}
