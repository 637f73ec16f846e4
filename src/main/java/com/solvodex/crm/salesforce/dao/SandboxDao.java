package com.solvodex.crm.salesforce.dao;

import com.solvodex.crm.salesforce.domain.Sandbox;
import com.solvodex.crm.salesforce.domain.SandboxBuild;

import java.util.List;

/**
 * Persistence operations for sandbox records and the builds run on them.
 */
public interface SandboxDao {
    public void save(Sandbox sandboxInfo);

    /**
     * Returns the sandbox with this id, or null when none exists.
     */
    public Sandbox findByPrimaryKey(String id);

    /*
     * Finds a sandbox by its name
     */
    public Sandbox findByName(String name);

    /*
     * Finds incomplete instances
     */
    public List<Sandbox> findInCompleteInstances();

    /**
     * Overload of save for build records; the argument type picks which one runs.
     */
    public void save(SandboxBuild sandboxBuild);

    /*
     * Finds available instances
     */
    public List<Sandbox> findAvailableInstances();

    /*
     * Finds last build for the sandbox
     */
    public SandboxBuild findLastBuild(Sandbox sb);

    /*
     * Finds sandboxes with this status whose deploy end time is older than the given delay in hours
     */
    public List<Sandbox> findByStatusAndDeployEndDate(String status, int delayInHours);

    /*
    *  delete/deregister sandbox from datastore
    */
    public void delete(Sandbox sandbox);
}
