package eldevan.connector.workday.requests;

import connector.common.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Count_type1;
import workday.com.Field_And_Parameter_Criteria_DataType;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

/**
 * 
 * This Class is responsible for generating the SOAP Request for all future non effective dated workers
 * We will capture all future hires and terminations
 *
 */
public class WorkDayFutureNonEffectiveDatedDeltaRequest implements WorkDayRequest {


	/**
	 *Request Type Objects
	 */
	private Get_Workers_RequestType workerRequestType;
	private Response_FilterType responseFilter;
	private Map<String,String> responseGroupMap;
	private boolean excludeInactiveWorkers;
	private boolean includePhotos;
	private ConnectorConfig config;
	private int chunkCount;
	private Date lastAggregationDate;
	private int futureOffset;
	private List<String> futureBusinessProcesses;
	private static Log _log;
	static{
		_log = LogFactory.getLog( WorkDayFutureNonEffectiveDatedDeltaRequest.class);
	}
	

	/**
	 * This is the overloaded constructor.
	 * 
	 * @param config,
	 *            Used for initializing the ChunkSize and the request settings.
	 */
	public WorkDayFutureNonEffectiveDatedDeltaRequest(ConnectorConfig config) throws Exception {

		this.excludeInactiveWorkers = false;
		this.includePhotos = false;
		this.chunkCount = 100;
		this.lastAggregationDate = null;
		this.futureOffset = 0;
		this.futureBusinessProcesses = new ArrayList<String>();

		this.workerRequestType = new Get_Workers_RequestType();
		this.responseFilter = new Response_FilterType();
		this.config = config;
		// This must follow the config assignment because it reads config. It only appends, so
		// calling it again would duplicate every event.
		prepareFutureBusinessProcessList();
		this.responseGroupMap = (config.getAttribute("Configure_Response_Group") != null) ? (Map<String, String>) config
				.getAttribute("Configure_Response_Group") : new HashMap<String, String>();
		String chunk = config.getString("ChunkSize");
		// An absent or empty ChunkSize keeps the default of 100 per page.
		if (Util.isNotNullOrEmpty(chunk))
			this.chunkCount = Util.atoi(chunk);
	}

	/**
	 * This method constructs the Get_Workers_Request element which contains all
	 * the
	 * filters necessary to request any particular object as specified by
	 * WorkDay.
	 * 
	 * @pageNumber used for generating Chunked Request for WorkDay.
	 * 
	 */
	@Override
	public Get_Workers_Request getRequest(int pageNumber) {

		// This runs on every page, so the last aggregation date and offset are re-read from config
		// each time. Calling createFutureNonEffectiveDatedDeltaRequest directly uses whatever was
		// last loaded, or a null date and offset 0.
		setInitialParameters();
		return createFutureNonEffectiveDatedDeltaRequest(pageNumber);
	}

	/**
	 * This method creates a SOAPRequest object that contains all the objects
	 * specified in the response group and all the filters specified in the
	 * configuration.
	 * 
	 * @param pageNumber
	 * @return the populated request
	 */
	public Get_Workers_Request createFutureNonEffectiveDatedDeltaRequest(int pageNumber) {

		_log.debug("Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap,
				excludeInactiveWorkers);
		/**
		 * Configurable Response Group
		 */
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, includePhotos);
		Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util
				.csvToList((String) config.getAttribute("IntegrationSystemID")));

		// The integration system criterion is attached only when one was built from
		// IntegrationSystemID.
		if (fieldAndParamCriteriaDataType != null)
			workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);

		// The as-of date and the delta criteria below both use futureOffset and the server time
		// zone, so they look at the same future window.
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.setAsOfEffectiveDateEntry(futureOffset,
				WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))));

		WorkDayDeltaAggregationRequests.setFutureNonEffectiveDatedDeltaRequest(
				WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate, futureOffset,
				futureBusinessProcesses, workerRequestCriteria);

		workerResponseGroupType.setInclude_Transaction_Log_Data(true);
		Page_type1 page_type = new Page_type1();

		BigDecimal page_num = new BigDecimal(pageNumber);
		// Scale 0 keeps the page number a whole value, e.g. page 3 is sent as "3" rather than "3.0".
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);

		// The same request type and response filter objects are reused for every page. A request
		// returned earlier shares them and shows the newest page after this runs again.
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);
		Count_type1 count_of_account = new Count_type1();
		BigDecimal count_per_page = new BigDecimal(chunkCount);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);

		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}

	/**
	 * This method sets the initial parameters of this Query
	 */
	public void setInitialParameters() {

		// If lastAggregationDate is absent, acctAggregationEnd is used in its place. The second
		// argument must be a Date or the cast throws.
		this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config.getAttribute("lastAggregationDate") != null ? config
				.getAttribute("lastAggregationDate") : config.getAttribute("acctAggregationEnd"), (Date) config.getAttribute("acctAggregationEnd"));
		String effective_date_offset = config.getString("EffectiveDateOffset");
		this.futureOffset = Util.atoi(effective_date_offset);

	}

	/**
	 * This method sets the List of Business process that would be considered
	 * for capturing all future Changes. If no List is provided, the default
	 * hire events and, unless skipped, the default termination events are used.
	 */
	public void prepareFutureBusinessProcessList() {

		// The defaults apply only when the attribute is absent. A configured empty list adds no
		// hire events.
		List futureHireEvents = (config.getAttribute("Future_Hire_Events") != null ? (List) config.getAttribute("Future_Hire_Events")
				: WorkDayConstants.default_future_hire_events);
		List futureTerminationEvents = null;
		// When skipping is set, termination events are left out entirely, whether configured or
		// default.
		if (!config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS")) {
			futureTerminationEvents = (config.getAttribute("Future_Termination_Events") != null ? (List) config
					.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events);
		}

		if (!Util.isEmpty(futureHireEvents)) {
			this.futureBusinessProcesses.addAll(futureHireEvents);
			_log.debug("Future hiring events " + futureHireEvents);
		}
		if (!Util.isEmpty(futureTerminationEvents)) {
			this.futureBusinessProcesses.addAll(futureTerminationEvents);
			_log.debug("Future terminating events " + futureTerminationEvents);
		}
		// Extra processes are added after hire and termination events, and duplicates are not
		// removed.
		if (config.getAttribute("Future_Data_Business_Process") != null) {
			_log.debug("Found Additional Future Data Business process Key " + config.getAttribute("Future_Data_Business_Process"));
			this.futureBusinessProcesses.addAll((List) config.getAttribute("Future_Data_Business_Process"));
		}
	}
}
