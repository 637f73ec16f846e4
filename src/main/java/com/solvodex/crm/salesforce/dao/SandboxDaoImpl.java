/*
 * JPA-backed store for sandboxes and their builds, where each method hands one call to the
 * injected EntityManager, mostly through named queries. Spring wraps the class in a transactional
 * proxy that exposes only its interfaces. Each public call therefore runs in a transaction,
 * joining the caller's if there is one, and code that fetches the bean by name must cast to
 * SandboxDao rather than to this class. The persistence context is transaction-scoped, so returned
 * entities stay managed only inside the transaction that read them.
 */
package com.solvodex.crm.salesforce.dao;

import com.solvodex.crm.salesforce.domain.Sandbox;
import com.solvodex.crm.salesforce.domain.SandboxBuild;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository("sandboxDaoImpl")
@Transactional
@Scope(proxyMode = ScopedProxyMode.INTERFACES)
public class SandboxDaoImpl implements SandboxDao{

    /**
     * Filled by container injection; the constructor that takes an EntityManager lets one be
     * supplied by hand instead.
     */
    @PersistenceContext(type = PersistenceContextType.TRANSACTION)
    private EntityManager entityManager;

    public SandboxDaoImpl(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * A new sandbox without an id gets one here. Merge then inserts a new sandbox, or writes one
     * that is managed or was read in an earlier transaction.
     */
    public void save(Sandbox sandbox) {
        if(sandbox.getId() == null){
            sandbox.setId(UUID.randomUUID().toString());
        }
        entityManager.merge(sandbox);
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public Sandbox findByPrimaryKey(String id){
        return entityManager.find(Sandbox.class, id);
    }

    public List<Sandbox> findInCompleteInstances(){
        return entityManager.createNamedQuery("findInCompleteInstances",
                Sandbox.class).getResultList();
    }

    public List<Sandbox> findAvailableInstances(){
        return entityManager.createNamedQuery("findAvailableInstances",
                Sandbox.class).getResultList();
    }

    /**
     * getSingleResult throws, rather than returning null, when no sandbox or more than one sandbox
     * has the name.
     */
    public Sandbox findByName(String name){
        return entityManager.createNamedQuery("findByName",
                Sandbox.class).
                setParameter("name", name).getSingleResult();

    }

    /**
     * Returns the first row of the named query, or null when the sandbox has no builds; which
     * build counts as last is decided by that query's ordering.
     */
    public SandboxBuild findLastBuild(Sandbox sb){
        List<SandboxBuild> sandboxBuilds = entityManager.createNamedQuery("findLastBuild",
                SandboxBuild.class).
                setParameter("sb", sb).
                getResultList();

        if(!CollectionUtils.isEmpty(sandboxBuilds)){
            return sandboxBuilds.get(0);
        }
        return null;
    }

    public List<Sandbox> findByStatusAndDeployEndDate(String status, int delayInHours){
        // The cutoff is now minus delayInHours: a delay of 24 at 10:00 gives 10:00 the previous
        // day, and a negative delay moves the cutoff into the future.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, delayInHours * -1);
        return entityManager.createNamedQuery("findByStatusAndDeployEndDate",
                Sandbox.class).setParameter("status", status)
                .setParameter("deployEndTime", calendar.getTime())
                .getResultList();

    }

    /**
     * persist inserts a new build; for a build already managed in the current transaction it
     * leaves the row in place, and changes are written at commit.
     */
    public void save(SandboxBuild sandboxBuild) {
        entityManager.persist(sandboxBuild);
    }

    /**
     * remove needs a managed entity, so the sandbox must be read in the same transaction, as
     * CIManager.delete does.
     */
    public void delete(Sandbox sandbox){
        entityManager.remove(sandbox);
    }

    /**
     * The no-arg constructor lets the container create the bean and then inject the persistence
     * context into the field.
     */
    public SandboxDaoImpl() {}

}
