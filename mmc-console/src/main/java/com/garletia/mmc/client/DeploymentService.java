/*
 * Declares the remote operations on deployments and applications: paged and per-target listing,
 * create, update, load and delete, plus batch deploy, redeploy and undeploy by deployment id.
 * Every method declares RPCException. The batch actions return nested maps whose innermost values
 * are exceptions, so they report problems per entry rather than only by throwing.
 */
package com.garletia.mmc.client;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.mmc.Application;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.RunningApplication;
import org.mule.galaxy.web.client.RPCException;

public interface DeploymentService {

   /**
    * Results are paged by offset and limit and sorted on sortField, in the direction that
    * ascending gives.
    */
   PagingLoadResult<Deployment> list(int offset, int limit, String sortField, boolean ascending)
         throws RPCException;
   
   List<Deployment> list(String targetId) throws RPCException;

   PagingLoadResult<ApplicationDescriptor> listApplications(int start, int limit)
         throws RPCException;

   PagingLoadResult<RunningApplication> listRunningApplications(int offset, int limit,
         String sortField, boolean ascending) throws RPCException;

   Map<String, Map<String, Application.Status>> listDetails(String deploymentId) throws RPCException;

   String create(Deployment config) throws RPCException;

   /**
    * Besides the deployment, takes the destinations and application descriptors to apply to it,
    * and returns a String, as create does.
    */
   String update(Deployment config, Set<String> destinations, Set<ApplicationDescriptor> applications)
         throws RPCException;

   Deployment load(String deploymentId) throws RPCException;

   void delete(List<String> deploymentIds) throws RPCException;

   void deleteApplications(List<String> appIds) throws RPCException;

   Map<String, Map<String, Map<String, Exception>>> deploy(List<String> deploymentIds)
         throws RPCException;
   
   Map<String, Map<String, Map<String, Exception>>> redeploy(List<String> deploymentIds)
         throws RPCException;

   Map<String, Map<String, Map<String, Exception>>> undeploy(List<String> list)
         throws RPCException;
}
