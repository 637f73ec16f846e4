/*
 * Loads the Spring context from Beans.xml, reads one sandbox by a fixed key through the DAO bean
 * and saves it back, printing any failure and closing the context at the end.
 */
package com.solvodex.crm.salesforce;

import com.solvodex.crm.salesforce.dao.SandboxDao;
import com.solvodex.crm.salesforce.domain.Sandbox;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SandboxTest {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = null;
        try {
            context = new ClassPathXmlApplicationContext("Beans.xml");
            SandboxDao sandboxDao = (SandboxDao) context.getBean("sandboxDaoImpl");
            Sandbox sandbox = sandboxDao.findByPrimaryKey("1234566");

            sandboxDao.save( sandbox);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The context stays null when loading Beans.xml itself throws, so close is skipped.
            if (context != null) {
                context.close();
            }
        }
    }

}
