/*
 * Coordinates each sandbox between the remote side reached through SandboxManager and the local
 * store reached through SandboxDao. A sandbox is taken from the available pool and marked as
 * building, gets build records, is refreshed remotely and reset to pending, or is deleted remotely
 * before locally. Many public methods are @Transactional, so the DAO calls inside one method share
 * a transaction and the entities they read stay managed until commit. Many methods also catch and
 * log exceptions, so callers see null, false or no change instead of an error; a few, such as
 * create and updateClientInfo, let exceptions through.
 */
package com.solvodex.crm.salesforce.service;

import com.solvodex.crm.salesforce.dao.SandboxDao;
import com.solvodex.crm.salesforce.domain.Sandbox;
import com.solvodex.crm.salesforce.domain.SandboxBuild;
import com.solvodex.crm.salesforce.sobjects.SandboxCreateResponse;
import com.solvodex.crm.salesforce.sobjects.SandboxProcess;
import com.solvodex.crm.salesforce.sobjects.UserLoginResult;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository("ciManager")
public class CIManager implements CIManagerInterface{

    private static Logger logger = LogManager.getLogger(CIManager.class);
    @Autowired private SandboxManager sandboxManager;
    @Autowired private SandboxDao sandboxDao;

    /*
     * This method checks the status of all INCOMPLETE sandbox instances and updates their status in the persist DB
     */
    @Transactional
    public void updatePendingSandBoxStatus(UserLoginResult userLoginResult){
        // The inner try lets one sandbox's failure be logged while the loop goes on with the next;
        // the outer try only covers the query.
        try {
            List<Sandbox> sandboxList = sandboxDao.findInCompleteInstances();
            for(Sandbox sandbox: sandboxList){
                try {
                    SandboxProcess sbProcess = sandboxManager.getStatus(userLoginResult, sandbox.getId());
                    // When getStatus returns null there is nothing to copy, so that sandbox keeps
                    // its stored status.
                    if(sbProcess != null){
                        sandbox.setStatus(sbProcess.getStatus());
                        sandboxDao.save(sandbox);
                    }
                } catch(Exception e){
                    logger.error("Failed to retrieve/update satus of sandbox:" + sandbox.getId(), e);
                }
            }
        }
        catch(Exception e){
            logger.error("Failed to findInCompleteInstances:", e);
        }
    }

    /*
     * This method picks up an available sandbox instance
     */
    public Sandbox getAvailableSandBox(){
        try {
            List<Sandbox> sandboxList = sandboxDao.findAvailableInstances();
            if(CollectionUtils.isEmpty(sandboxList)){
                return null;
            }
            // The first row of the named query is used, so that query's ordering decides which
            // free sandbox is chosen.
            return sandboxList.get(0);
        } catch(Exception e){
            logger.error("Failed to getAvailableSandBox:" , e);
            return null;
        }
    }

    @Transactional
    public Sandbox startBuildUsingAvailableSandBox(String branchName) {
        // This call is made on the object itself, so its read runs in this method's transaction
        // and the sandbox stays managed for the writes below.
        Sandbox sandbox = getAvailableSandBox();
        try {
            if (sandbox != null) {
                sandbox.setStatus(SandboxBuild.STATUS_BUILD_IN_PROGRESS);
                sandboxDao.save(sandbox);

                SandboxBuild sandboxBuild = new SandboxBuild();
                sandboxBuild.setSandbox(sandbox);
                sandboxBuild.setStatus(SandboxBuild.STATUS_BUILD_IN_PROGRESS);
                if(branchName != null){
                    sandboxBuild.setBranchName(branchName);
                }
                sandboxBuild.setDeployStartTime(new Date());
                sandboxDao.save(sandboxBuild);
            }
        } catch(Exception e){
            logger.error("Failed to startBuildUsingAvailableSandBox:" , e);
        }

        // Null is returned only when no sandbox was available; a failure while saving is logged
        // and the sandbox is still returned.
        return sandbox;
    }

    @Transactional
    public void updateBuildStatus(String sandboxName, String buildStatus){
        try {
            // The exception is thrown only to reach the catch below, so a null name is logged
            // rather than passed to the caller.
            if(sandboxName == null){
                throw new IllegalArgumentException("sandboxName is null");
            }

            // findByName throws for an unknown name; the catch logs it and nothing is written.
            Sandbox sandbox = findByName(sandboxName);
            sandbox.setStatus(buildStatus);
            sandboxDao.save(sandbox);

            SandboxBuild sbBuild = sandboxDao.findLastBuild(sandbox);
            // With no earlier build, a new record is made so the end status and time are still
            // stored; it has no start time or branch.
            if(sbBuild == null){
                sbBuild = new SandboxBuild();
                sbBuild.setSandbox(sandbox);
            }
            sbBuild.setStatus(buildStatus);
            sbBuild.setDeployEndTime(new Date());
            // An existing build here is the managed row from findLastBuild, so its new status and
            // end time are written at commit.
            sandboxDao.save(sbBuild);
        } catch(Exception e){
            logger.error("Failed to updateBuildStatus for sandbox:" + sandboxName , e);
        }
    }

    public Sandbox findByName(String name){
        return sandboxDao.findByName(name);
    }

    public SandboxManager getSandboxManager() {
        return sandboxManager;
    }

    public void setSandboxManager(SandboxManager sandboxManager) {
        this.sandboxManager = sandboxManager;
    }

    public SandboxDao getSandboxDao() {
        return sandboxDao;
    }

    public void setSandboxDao(SandboxDao sandboxDao) {
        this.sandboxDao = sandboxDao;
    }

    @Transactional
    @Override
    public void refreshFailedJobs(UserLoginResult userLoginResult, int delayHours){
        // Both refresh methods select by status and by the age of the deploy end time, and differ
        // only in the status constant passed on.
        refreshJobs(userLoginResult, SandboxBuild.STATUS_BUILD_FAILURE, delayHours);
    }

    @Transactional
    @Override
    public void refreshSuccessJobs(UserLoginResult userLoginResult, int delayHours){
        refreshJobs(userLoginResult, SandboxBuild.STATUS_BUILD_SUCCESS, delayHours);
    }

    @Transactional
    public void refreshJobs(UserLoginResult userLoginResult, String status, int delayHours){
        try {
            // The DAO uses now minus delayHours as the cutoff, so a delay of 0 matches deploy end
            // times up to the present.
            List<Sandbox> sandboxList = sandboxDao.findByStatusAndDeployEndDate(status, delayHours);
            for (Sandbox sandbox : sandboxList) {
                // refreshJob is called on this object, bypassing the Spring proxy, so it runs in
                // this transaction; an exception from one sandbox ends the loop, is logged once,
                // and leaves later sandboxes untouched.
                refreshJob(userLoginResult, sandbox);
            }
        } catch(Exception e){
            logger.error("refreshJobs failed:" , e);
        }
    }

    public void refreshJob(UserLoginResult userLoginResult, Sandbox sandbox) throws SQLException{
        // Only the id is passed on, so the overload below reloads the sandbox by key.
        refreshJob(userLoginResult, sandbox.getId());
    }

    @Transactional
    public void refreshJob(UserLoginResult userLoginResult, String sandboxInfoId){
        logger.info("Refreshing sandbox  Id...." + sandboxInfoId);
        // The remote refresh runs first; if it throws, the exception leaves this method and the
        // stored status is unchanged. The sandbox is set to PENDING only after it returns.
        sandboxManager.refresh(userLoginResult, sandboxInfoId);
        updateSandboxStatus(sandboxInfoId, Sandbox.STATUS_PENDING);
      }

    @Transactional
    public void updateSandboxStatus(String sandboxInfoId, String status){
        try {
            if(sandboxInfoId == null){
                throw new IllegalArgumentException("sandboxInfoId is null");
            }
            // A missing key yields null, and the setStatus call then throws into the catch, so an
            // unknown id changes nothing.
            Sandbox sb = sandboxDao.findByPrimaryKey(sandboxInfoId);
            sb.setStatus(status);
            sandboxDao.save(sb);
        } catch(Exception e){
            logger.error("updateSandboxStatus failed for sandboxInfoId:" + sandboxInfoId, e);
        }
    }

    @Transactional
    public String create(UserLoginResult userLoginResult, Sandbox sandbox) {
        boolean isTest = true;

        if(!isTest) {
           SandboxCreateResponse sandboxCreateResponse = sandboxManager.create(userLoginResult, sandbox);

           //get sandbox details
           Sandbox sandboxFromSalesForce = sandboxManager.getSandbox(sandboxCreateResponse.getId(), userLoginResult);
           //persist sandbox details

           sandboxDao.save(sandboxFromSalesForce);
           return sandboxFromSalesForce.getId();
        }else{
            // A sandbox without an id gets a random UUID set on this same object by the DAO before
            // merge, and that id is what is returned.
            sandboxDao.save(sandbox);
            return sandbox.getId();
        }

    }

    @Transactional
    public boolean delete(UserLoginResult userLoginResult, String sandboxInfoId){
        try {
            // The remote delete comes first; when it reports failure nothing local is touched, and
            // the local row goes only after remote success.
            boolean isDeleted = sandboxManager.delete(userLoginResult, sandboxInfoId);
            if(!isDeleted){
                return false;
            }

            // Reading by key in this transaction yields the managed entity that remove requires; a
            // sandbox already missing locally still counts as deleted.
            Sandbox sandbox = sandboxDao.findByPrimaryKey(sandboxInfoId);
            if(sandbox != null){
                sandboxDao.delete(sandbox);
            }
            return true;
        }
        catch(Exception e){
            logger.error("Failed to delete sandbox with Id:" + sandboxInfoId, e);
            return false;
        }
    }

    public SandboxProcess getStatus(UserLoginResult userLoginResult, String sandboxInfoId){
        return sandboxManager.getStatus(userLoginResult, sandboxInfoId);
    }

    @Transactional
    public void save(Sandbox sandbox){
        sandboxDao.save(sandbox);
    }

    @Transactional
    public void updateClientInfo(String sandboxName, String clientId, String clientSecret){
        // There is no catch here, so an unknown name makes findByName throw to the caller.
        Sandbox sandbox = findByName(sandboxName);
        sandbox.setClientId(clientId);
        sandbox.setClientSecret(clientSecret);
        sandboxDao.save(sandbox);
    }

}
