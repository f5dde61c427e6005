/*
 * Pages through a Workday Get_Workers delta request for future effective dated workers and hands
 * them out one at a time as attribute maps. hasNext pulls a page through getAllWorkers and
 * getWorkers, which call the SOAP stub. processFutureWorkerResponse then advances the page
 * counter, serialises the response to XML, applies the XSLT given at construction, and
 * getObjectFromXMLResponse parses the result into maps keyed by object id. next reshapes each map
 * with WorkDayCommonHelperUtility, using the config's event lists, termination attributes and time
 * zone, and the terminated worker IDs held in the shared WorkDayVariablesUtility. hasNext must run
 * before the first next, because it creates the page iterator.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_Response;
import workday.com.Get_Workers_ResponseType;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Response_ResultsType;
import workday.com.Total_Pages_type1;
import workday.com.WorkerType;
import workday.com.Workers_Response_DataType;

/**
 * Helper class used to get future effective dated delta worker's information.
 *
 */
public class WorkDayFutureEffectiveDatedDeltaIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {

    private static Log _log = LogFactory.getLog(WorkDayFutureEffectiveDatedDeltaIterator.class);
    private Human_ResourcesServiceStub workDayHumanResourceStub = null;
    /**
     * One-based number of the next page to request; processFutureWorkerResponse increments it
     * after every parsed response, so it ends one past the last page fetched.
     */
    private int pageCount = 1;
    /**
     * Iterator over the current page's worker maps; it is null until the first hasNext, which
     * makes the first fetch.
     */
    private Iterator<Map<String, Object>> it = null;
    /**
     * Page total reported by Workday, read only from the first page's response results.
     */
    private Integer totalPages = 0;
    /**
     * Set once the page just processed is at or past totalPages; after that, getAllWorkers returns
     * null instead of calling Workday.
     */
    private boolean stopIteration = false;
    private String xsltRequest = null;
    private Schema workdaySchema = null;
    private ConnectorConfig config = null;
    /**
     * Running count of workers received across pages, used only in debug logging.
     */
    private int totalWorkersFetched = 0;
    private WorkDayRequest deltaWorkerRequest = null;
    private WorkDayVariablesUtility workDayVariables = null;
    /**
     * Event lists passed to formatDeltROs in next; the hire and termination lists fall back to
     * WorkDayConstants defaults, while the business process list stays null when the config has
     * none.
     */
    private List<String> futureHiringEvents = null;
    private List<String> futureTerminationEvents = null;
    private List<String> futureDataBusinessProcesses = null;

    public WorkDayFutureEffectiveDatedDeltaIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub,
                                                    ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws Exception {
        super();
        deltaWorkerRequest = request;
        this.config = config;
        workdaySchema = config.getSchema("account");
        this.xsltRequest = xsltRequest;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.workDayVariables = workVariables;
        //Prepare future event list.
        this.futureHiringEvents = new ArrayList<String>();
        this.futureTerminationEvents = new ArrayList<String>();
        // Copied into fresh lists, so adding to these fields never alters the config's own lists.
        this.futureHiringEvents.addAll(config.getAttribute("Future_Hire_Events") != null ?
                (List) config.getAttribute("Future_Hire_Events") :
                WorkDayConstants.default_future_hire_events);

        this.futureTerminationEvents.addAll(config.getAttribute("Future_Termination_Events") != null ?
                (List) config.getAttribute("Future_Termination_Events") :
                WorkDayConstants.default_future_termination_events);

        // No default here: a missing Future_Data_Business_Process attribute leaves this null when
        // it is passed to formatDeltROs.
        this.futureDataBusinessProcesses = (List) config.getAttribute("Future_Data_Business_Process");
    }

    /**
     * Overridden getAllWorkers method of WorkDayRequestor to get all effective dated future delta workers from WorkDay
     * with pagination.
     */
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // Once stopIteration is set, this returns null without a SOAP call; hasNext and
        // iterateNextPage treat that as an empty page.
        if (!stopIteration) {
            _log.info("Fetching Future Effective dated delta workers for page : " + pageCount + "start time : " + new Date());
            // The WorkDayRequest builds the request for the current pageCount; pageCount itself is
            // advanced inside processFutureWorkerResponse.
            return getWorkers(deltaWorkerRequest.getRequest(pageCount));
        }
        return null;
    }

    /**
     * Overridden hasNext() method of Iterator.
     */
    @Override
    public boolean hasNext() {
        // First call only: fetches page one and iterates the map's values view directly, so remove
        // in next deletes entries from that map.
        if (it == null) {
            Map<String, Map<String, Object>> workersMap = getAllWorkers();
            if (Util.isEmpty(workersMap))
                workersMap = new HashMap<String, Map<String, Object>>();
            it = workersMap.values().iterator();
        }
        // When a page runs out, the next page is fetched here. A page that yields no workers is
        // skipped while later pages remain and the fetch moved on a page. When no worker is left,
        // hasNext returns false and the delta is marked completed in the shared
        // WorkDayVariablesUtility.
        if (!it.hasNext()) {// current page is exhausted
            int fetchedPage;
            // Repeats only while the page came back empty, pages remain and pageCount moved. A
            // null SOAP response leaves pageCount unchanged and ends the loop rather than
            // requesting the same page again. Example: with 3 pages and page 2 empty, fetching
            // page 2 moves pageCount to 3, so page 3 is fetched next.
            do {
                fetchedPage = pageCount;
                it = iterateNextPage();
            } while (!it.hasNext() && !stopIteration && pageCount > fetchedPage);
            // Check if request is complete
            if (!it.hasNext()) {
                workDayVariables.setFutureEffectiveDatdDeltaCompleted(true);
            }
            return it.hasNext();
        } else {
            return it.hasNext();
        }

    }

    /**
     * Overridden next() method of Iterator.
     */
    @Override
    public Map<String, Object> next() {
        // Throws if hasNext was never called, since the iterator is null until then, or if the
        // page is exhausted.
        Map<String, Object> obj = it.next();
        // The return values of schema processing and employee type formatting are not used here;
        // only formatDeltROs and the termination check replace obj.
        WorkDayCommonHelperUtility.processWorkerObject(obj, workdaySchema);
        // logic to reformat employee type based on
        // ReferenceID.
        WorkDayCommonHelperUtility.formatEmployeeType(obj, (Map<String, String>) config.getAttribute("ReferenceIDMap"));

        // Termination attributes come from config when that list is non-empty and from
        // WorkDayConstants otherwise; the schema's attribute names and the configured server time
        // zone are passed along with the three event lists.
        obj = WorkDayCommonHelperUtility.formatDeltROs(obj,
                Util.isEmpty((List<String>)config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes : (List<String>)config.getAttribute("Termination_Attributes"),
                futureHiringEvents, futureTerminationEvents, futureDataBusinessProcesses, workdaySchema.getAttributeNames(),
                WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")));
        // Compared against the terminated worker IDs in the shared WorkDayVariablesUtility; the
        // result may be null, and null is returned to the caller as is.
        obj = WorkDayCommonHelperUtility.checkIfWorkerTerminatingAndConvertedToday(obj, workDayVariables.getTerminatedWorkerIDsInDelta());
        _log.debug("Worker object " + obj);
        if (obj != null) {
            // Removes the current worker from the page collection only when a map survives; on
            // page one, this deletes the entry from the fetched map.
            remove();
        }

        return obj;
    }

    /**
     * Overridden remove() method to remove element from iterator.
     */
    @Override
    public void remove() {
        it.remove();
    }

    /**
     * Overridden getWorkers method to get all workers from WorkDay SOAP service and set it into the map.
     */
    public Map<String, Map<String, Object>> getWorkers(Get_Workers_Request workerRequest) throws ConnectorException {
        // Stays empty when Workday returns no response, and is also returned empty when the
        // generic handler below does not throw.
        Map<String, Map<String, Object>> workerRoMap = new HashMap<String, Map<String, Object>>();
        try {
            Get_Workers_Response workerRespone = null;
            _log.debug("Get Worker Request For effective dated delta Workers : " + workerRequest.getOMElement(Get_Workers_Request.MY_QNAME, OMAbstractFactory.getOMFactory()));

            workerRespone = workDayHumanResourceStub.get_Workers(workerRequest);
            if (workerRespone != null) {
                workerRoMap = processFutureWorkerResponse(workerRespone);
            }
        } catch (ObjectNotFoundException oe) {
            _log.error("Exception while fetching effective dated current delta workers ", oe);
            throw oe;
        } catch (ConnectorException ce) {
            _log.error("Exception while fetching effective dated current delta workers ", ce);
            throw ce;
        } catch (Exception e) {
            WorkDayExceptionHandler.checkingWorkdayException(e, null);
        }
        return workerRoMap;
    }


    /**
     * Overridden Helper method to process workers SOAP response
     */
    public Map<String, Map<String, Object>> processFutureWorkerResponse(Get_Workers_Response workerRespone) throws Exception {

        Map<String, Map<String, Object>> workerRoMap = new HashMap<String, Map<String, Object>>();

        _log.info("Received response from Workday for page " + pageCount + " End Time : " + new Date());
        _log.trace("Future Worker Response : " + workerRespone.getOMElement(Get_Workers_Response.MY_QNAME, OMAbstractFactory.getOMFactory()));

        Get_Workers_ResponseType workerResponseType = workerRespone.getGet_Workers_Response();
        Response_ResultsType responseResultType = workerResponseType.getResponse_Results();
        Total_Pages_type1 totalPagestype1 = null;
        // Total pages is read only from the first response; later pages reuse the stored value.
        if (pageCount == 1) {
            totalPagestype1 = responseResultType.getTotal_Pages();
            totalPages = totalPagestype1.getTotal_Pages_type0().toBigInteger().intValue();
        }
        // Example: with 3 total pages, pages 1 and 2 leave the flag clear and page 3 sets it, with
        // pageCount ending at 4. A total of zero stops after page one.
        if (pageCount >= totalPages)
            stopIteration = true;

        // Incremented before the body is parsed, so a page whose response data is missing, or
        // whose parsing throws, still counts as fetched.
        pageCount++;

        Workers_Response_DataType responseDataType = workerResponseType.getResponse_Data();
        // Without response data the page yields an empty map, and hasNext moves on to the next
        // page if any remain.
        if (responseDataType != null) {
            WorkerType[] allWorker = responseDataType.getWorker();
            _log.debug("Workers received : " + allWorker.length);
            totalWorkersFetched = totalWorkersFetched + allWorker.length;
            _log.debug("Total Workers fetched " + totalWorkersFetched);

            // The whole response, not just the worker array, is serialised to XML and transformed
            // by the XSLT from the constructor; the parsed result supplies the maps.
            OMElement res = workerRespone.getOMElement(Get_Workers_Response.MY_QNAME, OMAbstractFactory.getOMFactory());
            StringBuilder workersXmlResponse = new StringBuilder(res.toStringWithConsume());
            _log.trace("XML Response from workday :" + workersXmlResponse.toString());
            String formatedresult = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, xsltRequest);
            _log.trace("XML Result after XSLT applied on XML response :" + formatedresult);
            workerRoMap = getObjectFromXMLResponse(formatedresult);
        }
        return workerRoMap;
    }

    /**
     * This method is responsible for processing the xslt result
     *
     * @param formattedXmlResponse
     *                String - xlst result to process
     * @return Map<String, Map<String, Object>> - return a map of list of object retrieved from xslt
     */
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        _log.trace("formattedXmlResponse : " + formattedXmlResponse);

        // Expects XSLT output made of object elements with an id attribute, each holding attribute
        // elements with a name attribute and optional value children.
        Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();
        Map<String, Object> object = null;
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            int eventType = xmlr.getEventType();
            // Text is collected here and cleared at every end tag, so each end tag sees only the
            // text read since the previous end tag.
            StringBuilder chars = new StringBuilder();
            String id = null;
            String property = null;
            String element = null;
            List<String> values = null;
            // Set once any attribute named WORKER_WID appears, and never reset for later objects
            // in the same document.
            boolean widFound = false;
            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        element = xmlr.getLocalName();
                        if ("object".equals(element)) {
                            object = new HashMap<String, Object>();
                            id = xmlr.getAttributeValue("", "id");
                        } else if ("attribute".equals(element)) {
                            property = xmlr.getAttributeValue("", "name");
                            values = new ArrayList<String>();
                            if (!widFound && "WORKER_WID".equals(property))
                                widFound = true;
                        } else if ("value".equals(element)) {

                        }
                        break;

                    case XMLStreamConstants.END_ELEMENT:
                        element = xmlr.getLocalName();
                        String content = chars.toString().trim();
                        chars = new StringBuilder();
                        if ("attribute".equals(element)) {
                            // Multi-valued case: value children become a list. Otherwise the
                            // trimmed direct text is stored, even when empty, as long as the
                            // attribute has a name.
                            if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                                object.put(property, values);
                            } else {
                                if (!Util.isNotNullOrEmpty(content)) {
                                    if (_log.isDebugEnabled()) {
                                        _log.debug("For Worker Id [" + id + "] unable to fetch Attribute [" + property
                                                + "] Please check provided XPATH or check whether worker [" + id
                                                + "] have permission to access [" + property + "]");
                                    }
                                }
                                if (Util.isNotNullOrEmpty(property))
                                    object.put(property, content);
                            }
                        } else if ("object".equals(element)) {
                            // The helper may reshape the object's attributes, using the schema and
                            // config, before the id is settled.
                            object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(id, object, workdaySchema, config);
                            // An object without an id gets the literal key WORKER_WID when such an
                            // attribute was seen. Every such object shares that key, and like any
                            // repeated id, a later object overwrites an earlier one.
                            if (Util.isNullOrEmpty(id) && widFound) {
                                if (Util.isEmpty(object))
                                    object = new HashMap<String, Object>();
                                id = "WORKER_WID";
                            }

                            // Empty objects are dropped, including an id-less object that received
                            // only an empty map above.
                            if (!Util.isEmpty(object)) {
                                retVal.put(id, object);
                            }
                        } else if ("value".equals(element)) {
                            // Each value's trimmed text is appended in document order.
                            values.add(content);
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        chars.append(xmlr.getText());
                        break;
                }
            }
        } catch (XMLStreamException e) {
            _log.error(e);
            throw e;
        }
        return retVal;
    }

    /**
     * Copies the page's values into a new list, so remove in next deletes from this copy rather
     * than from the fetched map. Returns an empty iterator when getAllWorkers returns null, as it
     * does after stopIteration.
     */
    public Iterator<Map<String, Object>> iterateNextPage() {
        Map<String, Map<String, Object>> workers = getAllWorkers();
        if (!Util.isEmpty(workers)) {
            this.it = new ArrayList<>(workers.values()).iterator();
        } else {
            this.it = new ArrayList<Map<String, Object>>().iterator();
        }
        return this.it;
    }
    
    /**
     * Helper method to read the future hire, termination and additional data business process lists from the config.
     */

    public void prepareFutureBusinessProcessList(){
        // Unlike the constructor, assigns the config lists or defaults directly rather than
        // copying them into new lists.
        this.futureHiringEvents = config.getAttribute("Future_Hire_Events") != null ?
                (List) config.getAttribute("Future_Hire_Events") :
                WorkDayConstants.default_future_hire_events;
        this.futureTerminationEvents = config.getAttribute("Future_Termination_Events") != null ?
                (List) config.getAttribute("Future_Termination_Events") :
                WorkDayConstants.default_future_termination_events;



        _log.debug("Future hiring events "+futureHiringEvents);
        _log.debug("Future terminating events "+futureTerminationEvents);
        // A missing Future_Data_Business_Process setting keeps the current list instead of
        // clearing it.
        if(config.getAttribute("Future_Data_Business_Process") != null) {
            _log.debug("Found Additional Future Data Business process Key " + config.getAttribute("Future_Data_Business_Process"));
            this.futureDataBusinessProcesses =  (List) config.getAttribute("Future_Data_Business_Process");
        }
        
    }

}
