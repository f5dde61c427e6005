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
 * This Class is used to implement the Iterator which will iterate over
 * the delta response of non effective dated data business process
 * events
 */
public class WorkDayFutureNonEffectiveDatedDeltaIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {
    private static Log _log = LogFactory.getLog(WorkDayFutureNonEffectiveDatedDeltaIterator.class);

    /**
     * Stub provided by Workday. we will use this stub to make call to generated
     * code.
     */
    private Human_ResourcesServiceStub workDayHumanResourceStub;

    /**
     * Variables to iterate if data needed from multiple pages
     */
    private int pageCount;
    private Iterator<Map<String, Object>> it;
    private Integer totalPages;
    private boolean stopIteration;
    private String xsltRequest;
    private Schema workdaySchema;
    private ConnectorConfig config;
    private int totalWorkersFetched;
    private WorkDayRequest deltaWorkerRequest;
    private WorkDayVariablesUtility workDayVariables;

    private List<String> futureHiringEvents;
    private List<String> futureTerminationEvents;
    private List<String> futureDataBusinessProcesses;

    /**
     * Constructor for the future non effective dated delta iterator
     * 
     * @param request
     *            Worker request for making service call to workday
     * @param workDayHumanResourceStub
     *            stub for connecting to workday service
     * @param config
     *            internal variable which holds values from configuration
     * @param xsltRequest
     *            for applying to format response
     * @param workVariables
     *            for storing and getting delta related variables
     * @throws Exception
     */
    public WorkDayFutureNonEffectiveDatedDeltaIterator(WorkDayRequest request,
            Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest,
            WorkDayVariablesUtility workVariables) throws Exception {
        // Page numbers start at 1, and page 1 is the only one that reads the total page count.
        this.pageCount = 1;
        this.it = null;
        this.totalPages = 0;
        this.stopIteration = false;
        this.totalWorkersFetched = 0;

        this.deltaWorkerRequest = request;
        this.config = config;
        this.workdaySchema = config.getSchema("account");
        this.xsltRequest = xsltRequest;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.workDayVariables = workVariables;

        // The hire and termination lists are copies of the configured or default lists, so later
        // changes to them do not alter the configuration. The data business process list is not
        // copied and may stay null.
        this.futureHiringEvents = new ArrayList();
        this.futureTerminationEvents = new ArrayList();
        this.futureHiringEvents.addAll(config.getAttribute("Future_Hire_Events") != null ? (List) config
                .getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);

        this.futureTerminationEvents
                .addAll(config.getAttribute("Future_Termination_Events") != null ? (List) config
                        .getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);

        this.futureDataBusinessProcesses = (List) config.getAttribute("Future_Data_Business_Process");
    }

    /**
     * fetches all the worker delta data from workday
     * 
     * @return map of all workers for requested page. Key=workerId(without kind)
     *         and value=Data in map which will contains multi valued field as
     *         list.
     */
    @Override
    public Map<String, Map<String, Object>> getAllWorkers() {
        // This returns null once the last page has been processed. Callers must treat null as "no
        // more workers".
        Map<String, Map<String, Object>> workersResult = null;
        if (!this.stopIteration) {
            _log.info("Fetching Future Non Effective dated delta workers for page : " + this.pageCount
                    + "start time : " + new Date());
            workersResult = getWorkers(this.deltaWorkerRequest.getRequest(this.pageCount));
        }
        return workersResult;
    }

    /**
     * Method to check if iterator has next worker object
     */
    @Override
    public boolean hasNext() {
        // The first page is fetched lazily on the first hasNext call. Its iterator runs over the
        // HashMap's values view, so remove() in next() deletes from that map.
        if (this.it == null) {
            Map workersMap = getAllWorkers();
            workersMap = Util.isEmpty(workersMap) ? new HashMap() : workersMap;
            this.it = workersMap.values().iterator();
        }
        // When the current page runs out, the next page is fetched. A page that yields no workers
        // is skipped while later pages remain and the fetch moved on a page. When no worker is
        // left, the delta is marked completed and iteration ends.
        if (!this.it.hasNext()) {
            int fetchedPage;
            do {
                fetchedPage = this.pageCount;
                this.it = iterateNextPage();
            } while (!this.it.hasNext() && !this.stopIteration && this.pageCount > fetchedPage);
            boolean hasNextPage = this.it.hasNext();
            if (!hasNextPage) {
                this.workDayVariables.setFutureNonEffectiveDatedDeltaCompleted(true);
            }
        }
        return this.it.hasNext();
    }

    /**
     * Method to implement next worker RO object
     * 
     */
    @Override
    public Map<String, Object> next() {
        // This throws NoSuchElementException if hasNext has not been called first, because it is
        // the iterator that fetches pages.
        Map worker = this.it.next();
        WorkDayCommonHelperUtility.processWorkerObject(worker, this.workdaySchema);
        WorkDayCommonHelperUtility.formatEmployeeType(worker, (Map) this.config.getAttribute("ReferenceIDMap"));
        worker =
                WorkDayCommonHelperUtility.formatDeltROs(
                        worker,
                        Util.isEmpty((List) this.config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes
                                : (List) this.config.getAttribute("Termination_Attributes"), this.futureHiringEvents,
                        this.futureTerminationEvents, this.futureDataBusinessProcesses,
                        this.workdaySchema.getAttributeNames(), WorkDayCommonHelperUtility.getServerTimeZone(this.config
                                .getString("ServerTimeZone")));
        // This check uses the worker IDs already collected as terminated in the delta, so it must
        // run after formatDeltROs has produced the final object.
        worker =
                WorkDayCommonHelperUtility.checkIfWorkerTerminatingAndConvertedToday(worker,
                        this.workDayVariables.getTerminatedWorkerIDsInDelta());
        _log.debug("Worker object " + worker);
        // Only a non-null worker is removed from the underlying collection. A null result from the
        // termination check leaves the entry in place and is returned as null.
        if (worker != null) {
            remove();
        }
        return worker;
    }

    /**
     * Remove method for iterator
     */
    @Override
    public void remove() {
        this.it.remove();
    }

    /**
     * calls getWorkers method of webservice for requested worker parameters
     * 
     * @param workerRequest
     *            object which contains parameters for get_workers request.
     * @return map of all workers with WorkerId as key and filtered worker data
     *         for RO object.
     * @throws ConnectorException
     *             connector exception related to workday system.
     */
    public Map<String, Map<String, Object>> getWorkers(Get_Workers_Request workerRequest) throws ConnectorException {
        Map workerRoMap = new HashMap();
        try {
            Get_Workers_Response workerRespone = null;
            _log.debug("Get Worker Request For future non effective dated delta Workers : "
                    + workerRequest.getOMElement(Get_Workers_Request.MY_QNAME, OMAbstractFactory.getOMFactory()));
            workerRespone = this.workDayHumanResourceStub.get_Workers(workerRequest);
            // A null response gives an empty map, which the iterator treats as the end of the
            // data.
            if (workerRespone != null) {
                workerRoMap = processFutureWorkerResponse(workerRespone);
            }
        } catch (ObjectNotFoundException oe) {
            _log.error("Exception while fetching future non effective dated delta workers ", oe);
            throw oe;
        } catch (ConnectorException ce) {
            _log.error("Exception while fetching future non effective dated delta workers ", ce);
            throw ce;
        } catch (Exception e) {
            WorkDayExceptionHandler.checkingWorkdayException(e, null);
        }
        return workerRoMap;
    }

    /**
     * process response from workday format and apply on xslt
     * 
     * @param workerRespone
     *            response from service call
     * @return map of all workers with key workerId and filtered data as Map
     * @throws Exception
     *             various exception when failed to filter response
     */
    public Map<String, Map<String, Object>> processFutureWorkerResponse(Get_Workers_Response workerRespone)
            throws Exception {
        Map workerRoMap = new HashMap();
        _log.info("Received response from Workday for page " + this.pageCount + " End Time : " + new Date());
        _log.trace("Future Worker Response : "
                + workerRespone.getOMElement(Get_Workers_Response.MY_QNAME, OMAbstractFactory.getOMFactory()));

        Get_Workers_ResponseType workerResponseType = workerRespone.getGet_Workers_Response();
        Response_ResultsType responseResultType = workerResponseType.getResponse_Results();
        Total_Pages_type1 totalPagestype1 = null;
        // Total_Pages is read only on page 1. Later responses do not update it.
        if (this.pageCount == 1) {
            totalPagestype1 = responseResultType.getTotal_Pages();
            this.totalPages = Integer.valueOf(totalPagestype1.getTotal_Pages_type0().toBigInteger().intValue());
        }
        // totalPages is read only from the first response, and the stop flag is set before
        // pageCount moves on. With 3 total pages, fetching page 3 sets stopIteration, so
        // getAllWorkers then returns null. With 0 total pages, page 1 stops at once.
        if (this.pageCount >= this.totalPages.intValue()) {
            this.stopIteration = true;
        }
        this.pageCount += 1;
        Workers_Response_DataType responseDataType = workerResponseType.getResponse_Data();

        if (responseDataType != null) {
            WorkerType[] allWorker = responseDataType.getWorker();
            _log.debug("Workers received : " + allWorker.length);
            // This is a running count across all pages fetched by this iterator, used only for
            // logging.
            this.totalWorkersFetched += allWorker.length;
            _log.debug("Total Workers fetched " + this.totalWorkersFetched);
            OMElement res = workerRespone.getOMElement(Get_Workers_Response.MY_QNAME, OMAbstractFactory.getOMFactory());
            // toStringWithConsume consumes the element, so it is built separately from the one
            // logged above and not used again.
            StringBuilder workersXmlResponse = new StringBuilder(res.toStringWithConsume());
            _log.trace("XML Response from workday :" + workersXmlResponse.toString());
            String formatedresult = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, this.xsltRequest);
            _log.trace("XML Result after XSLT applied on XML response :" + formatedresult);
            workerRoMap = getObjectFromXMLResponse(formatedresult);
        }
        return workerRoMap;
    }

    /**
     * Format bulk output of XSLT to workday to attributes
     * 
     * @param formattedXmlResponse
     *            bulk response from workday formatted for RO objects
     * @return Map which contains key as workerId in which value will attributes
     *         and its data
     * @throws Exception
     */
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        _log.trace("formattedXmlResponse : " + formattedXmlResponse);
        Map retVal = new HashMap();
        Map object = null;
        // This parses the XSLT output, which is expected as object elements with an id, containing
        // attribute elements with a name, each optionally holding value elements.
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // no DTDs or external entities in the parsed response
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        try {
            XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            int eventType = xmlr.getEventType();
            StringBuilder chars = new StringBuilder();
            String id = null;
            String property = null;
            String element = null;
            List values = null;
            boolean widFound = false;

            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch (eventType) {
                // Other events, such as comments or whitespace-only events reported separately,
                // are ignored.
                case XMLStreamConstants.START_ELEMENT:
                    element = xmlr.getLocalName();
                    if ("object".equals(element)) {
                        object = new HashMap();
                        id = xmlr.getAttributeValue("", "id");
                    } else if ("attribute".equals(element)) {
                        property = xmlr.getAttributeValue("", "name");
                        values = new ArrayList();
                        if (!widFound && "WORKER_WID".equals(property)) {
                            widFound = true;
                        }
                    }

                    else if ("value".equals(element)) {
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    element = xmlr.getLocalName();
                    String content = chars.toString().trim();

                    // The text buffer is cleared at every end tag. An attribute's own text is
                    // therefore only what follows its last child element.
                    chars = new StringBuilder();
                    if ("attribute".equals(element)) {
                        // An attribute with at least one value child is stored as a List.
                        // Otherwise its trimmed text is stored as a String, which may be empty. An
                        // attribute with no name is dropped.
                        if ((values.size() > 0) && (Util.isNotNullOrEmpty(property))) {
                            object.put(property, values);
                        } else {
                            if (!Util.isNotNullOrEmpty(content) && _log.isDebugEnabled()) {
                                _log.debug("For Worker Id [" + id + "] unable to fetch Attribute ["
                                        + property
                                        + "] Please check provided XPATH or check whether worker [" + id
                                        + "] have permission to access [" + property + "]");
                            }
                            if (Util.isNotNullOrEmpty(property)) {
                                object.put(property, content);
                            }
                        }
                    } else if ("object".equals(element)) {
                        object =
                                WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(id, object,
                                        this.workdaySchema, this.config);
                        // An object with no id, once any WORKER_WID attribute has been seen, is
                        // stored under the literal key "WORKER_WID". This happens even if the
                        // object is empty. widFound is never reset within one response.
                        if ((Util.isNullOrEmpty(id)) && (widFound)) {
                            if (Util.isEmpty(object)) {
                                object = new HashMap();
                            }
                            id = "WORKER_WID";
                        }
                        // Empty objects are skipped. A repeated id overwrites the earlier object
                        // for that id.
                        if (!Util.isEmpty(object)) {
                            retVal.put(id, object);
                        }
                    } else if ("value".equals(element)) {
                        values.add(content);
                    }

                    break;
                case XMLStreamConstants.CHARACTERS:
                    chars.append(xmlr.getText());
                }

            }

        } catch (XMLStreamException e) {
            _log.error(e);
            throw e;
        }

        return retVal;
    }

    /**
     * Iterate next page and get all workers if any
     * 
     * @return Iterator for a page size limit or remaining records which was not
     *         greater than page size limit
     */
    public Iterator<Map<String, Object>> iterateNextPage() {
        Map workers = getAllWorkers();
        // The values are copied into a fresh list, so remove() in next() only touches this copy.
        // An empty or null page gives an empty iterator rather than null.
        this.it = (!Util.isEmpty(workers) ? new ArrayList(workers.values()).iterator() : new ArrayList().iterator());
        return this.it;
    }

    /**
     * Prepare the Future Data Business Process List having :- Future Hire,
     * Future Terminations, Additional List defined in Data Business Process
     * attributes
     */
    public void prepareFutureBusinessProcessList() {
        // Unlike the constructor, this assigns the configured or default lists directly, so they
        // share the same instances as the configuration. The data business process list is
        // replaced only when the attribute is set; otherwise the previous value is kept.
        this.futureHiringEvents =
                this.config.getAttribute("Future_Hire_Events") != null ? (List) this.config
                        .getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events;
        this.futureTerminationEvents =
                this.config.getAttribute("Future_Termination_Events") != null ? (List) this.config
                        .getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events;
        _log.debug("Future hiring events " + this.futureHiringEvents);
        _log.debug("Future terminating events " + this.futureTerminationEvents);
        if (this.config.getAttribute("Future_Data_Business_Process") != null) {
            _log.debug("Found Additional Future Data Business process Key "
                    + this.config.getAttribute("Future_Data_Business_Process"));
            this.futureDataBusinessProcesses = (List) this.config.getAttribute("Future_Data_Business_Process");
        }
    }
}
