/*
 * Declares the backend HTTP endpoints as Retrofit methods, whose implementation Retrofit generates
 * at runtime. Each method returns an unsent Call that the caller must execute or enqueue. Paths
 * come from the ApiInventory constants. Most methods take one caller-built map, sent as form
 * fields for form-encoded POSTs, as query parameters for GETs, or as RequestBody parts for
 * multipart uploads. Responses are decoded into the generic BaseModel for most endpoints, or into
 * a dedicated model type where the method declares one.
 */
package com.ixdara.bulbul.retrofit2;

import com.ixdara.bulbul.models.AllData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.DealsResponse;
import com.ixdara.bulbul.models.GetAllUsersResponse;
import com.ixdara.bulbul.models.GetCountriesResponse;
import com.ixdara.bulbul.models.GetEmailAliasResponse;
import com.ixdara.bulbul.models.ReasonResponse;
import com.ixdara.bulbul.models.SearchUserArray;
import com.ixdara.bulbul.models.WhatsappTemplateResponse;
import com.ixdara.bulbul.models.boSettings.GetBoResponse;
import com.ixdara.bulbul.models.city.CityResponse;
import com.ixdara.bulbul.models.customFields.CustomFieldsResponse;
import com.ixdara.bulbul.models.deal.PipelineResponse;
import com.ixdara.bulbul.models.dealSMS.DealSMSResponse;
import com.ixdara.bulbul.models.getalltagresponse.GetAllTagResponse;
import com.ixdara.bulbul.models.getipdetail.IpResponseModel;
import com.ixdara.bulbul.models.journeyTemplate.JourneyData;
import com.ixdara.bulbul.models.notification.NotificationResponse;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

public interface ApiInterface {

    /**
     * Map keys are sent as form field names exactly as given, so they must match what the server
     * expects; a null key or value makes Retrofit throw while building the request instead of
     * sending it.
     */
    @FormUrlEncoded
    @POST(ApiInventory.LOGIN)
    Call<BaseModel> login(@FieldMap Map<String, String> loginRequestData);

    /**
     * The returned Call does nothing until execute or enqueue is invoked, and each Call instance
     * runs once; clone it to retry.
     */
    @FormUrlEncoded
    @POST(ApiInventory.LOGOUT)
    Call<BaseModel> logout(@FieldMap Map<String, String> logoutRequestData);

    /**
     * Decoded into the generic BaseModel, so the caller has to read the filter data out of that
     * model itself.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_DEALS_FILTERS)
    Call<BaseModel> getDealFilters(@FieldMap Map<String, String> dealFilterRequestData);

    /**
     * Unlike most endpoints here, the body is decoded straight into PipelineResponse, so that
     * model's field names must line up with the server's JSON for the converter to fill them.
     */
    @FormUrlEncoded
    @POST(ApiInventory.VIEW_PIPELINE)
    Call<PipelineResponse> viewPipelines(@FieldMap Map<String, String> pipelinesRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.ONBOARDING_DASHBOARD)
    Call<BaseModel> getDashboardData(@FieldMap Map<String, String> dashboardRequestData);

    /**
     * Typed as DealsResponse while getAllDeals returns BaseModel, so the two deal listings are
     * read through different models even though both send a field map.
     */
    @FormUrlEncoded
    @POST(ApiInventory.VIEW_DEALS)
    Call<DealsResponse> viewDeals(@FieldMap Map<String, String> dealsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_ALL_DEALS)
    Call<BaseModel> getAllDeals(@FieldMap Map<String, String> getAllDealsRequestData);

    /**
     * The method declares no fixed parameters, so a required field left out of the map reaches the
     * server missing instead of failing at compile time.
     */
    @FormUrlEncoded
    @POST(ApiInventory.SEND_SMS)
    Call<BaseModel> sendMessage(@FieldMap Map<String, String> sendMessageRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_MESSAGE_LIST)
    Call<BaseModel> getMessageList(@FieldMap Map<String, String> messagesRequestData);

    /**
     * Posts to a path under the same segment prefix as getMessageList and sendMessage, resolved
     * from the host root like every relative path here.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_THREAD_MESSAGE)
    Call<BaseModel> getThreadMessages(@FieldMap Map<String, String> messagesRequestData);

    /**
     * Its path has no segment prefix, unlike getThreadMessages, so the two thread calls reach
     * separate backend routes.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_THREAD_DETAILS)
    Call<BaseModel> getThreadDetails(@FieldMap Map<String, String> threadDetailsRequestData);

    /**
     * Posts to a different path from getContacts, though both return the generic BaseModel and
     * take only a field map.
     */
    @FormUrlEncoded
    @POST(ApiInventory.SEARCH_CONTACTS)
    Call<BaseModel> searchContacts(@FieldMap Map<String, String> contactsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_CONTACTS)
    Call<BaseModel> getContacts(@FieldMap Map<String, String> contactsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.ADD_CONTACT)
    Call<BaseModel> addContact(@FieldMap Map<String, String> addContactRequestData);

    /**
     * The same form-encoded shape as addContact; the whole payload travels in the map, with no
     * typed request object.
     */
    @FormUrlEncoded
    @POST(ApiInventory.ADD_DEAL)
    Call<BaseModel> addDeal(@FieldMap Map<String, String> addDealRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_TEMPLATES)
    Call<BaseModel> getTemplates(@FieldMap Map<String, String> templatesRequestData);

    /**
     * The annotations appear in the opposite order from the other methods; Retrofit reads them
     * regardless of order, so the request is built the same way.
     */
    @POST(ApiInventory.APP_LOGS)
    @FormUrlEncoded
    Call<BaseModel> appLogs(@FieldMap Map<String, String> logsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_PROFILE)
    Call<BaseModel> updateProfile(@FieldMap Map<String, String> updateProfileRequestData);

    @GET(ApiInventory.GET_BO_SETTINGS)
    Call<GetBoResponse> getBoSettings(@QueryMap Map<String, String> getBoSettingsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.ADD_NOTES)
    Call<BaseModel> addNotes(@FieldMap Map<String, String> addNotesRequestData);

    /**
     * Reads from GET_DEAL_NOTES, a different path from the one addNotes writes to, yet it is still
     * a form-encoded POST rather than a GET.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_DEAL_NOTES)
    Call<BaseModel> getDealNotes(@FieldMap Map<String, String> getDealNotesRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_ATTACHMENT)
    Call<BaseModel> getAttachmentLink(@FieldMap Map<String, String> getAttachmentLinkRequestData);

    /**
     * Multipart upload: each map key becomes a part name and each RequestBody supplies that part's
     * content and media type, so callers must wrap even plain text as RequestBody.
     */
    @Multipart
    @POST(ApiInventory.ADD_FILE)
    Call<BaseModel> addFile(@PartMap Map<String, RequestBody> addFileRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.CHANGE_DEAL_STAGE)
    Call<BaseModel> changeDealStage(@FieldMap Map<String, String> addDealRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.FORGOT_PASSWORD)
    Call<BaseModel> forgotPassword(@FieldMap Map<String, String> forgotPasswordRequestData);

    //REGISTRATION RELATED APIS
    @FormUrlEncoded
    @POST(ApiInventory.CHECK_IF_REGISTERED)
    Call<BaseModel> checkIfRegistered(@FieldMap Map<String, String> registeredRequestData);

    /**
     * Signup sends only form fields; its result comes back in BaseModel like checkIfRegistered.
     */
    @FormUrlEncoded
    @POST(ApiInventory.SIGNUP)
    Call<BaseModel> signup(@FieldMap Map<String, String> signupRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_ONBOARDING_STEP)
    Call<BaseModel> updateOnboardingStep(@FieldMap Map<String, String> onboardingStepRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_CURRENCY)
    Call<BaseModel> getCurrencies(@FieldMap Map<String, String> boardRequestData);

    /**
     * getAll and getContactAllData both decode into AllData, so a change to that model affects
     * both responses.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_DEAL_HISTORY_ALL)
    Call<AllData> getAll(@FieldMap Map<String, String> allRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_CONTACT_ALL_DATA)
    Call<AllData> getContactAllData(@FieldMap Map<String, String> allRequestData);

    /**
     * Decoded into GetAllUsersResponse instead of the generic BaseModel.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_ALL_USERS)
    Call<GetAllUsersResponse> getAllUsers(@FieldMap Map<String, String> allRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.DISCONNECT_EMAIL_SYNC)
    Call<BaseModel> disconnectEmailSync(@FieldMap Map<String, String> onboardingStepRequestData);

    /**
     * Shares its response model and form encoding with disconnectEmailSync; the two differ only by
     * path.
     */
    @FormUrlEncoded
    @POST(ApiInventory.CHECK_EMAIL_SYNC)
    Call<BaseModel> checkIfEmailSync(@FieldMap Map<String, String> onboardingStepRequestData);

    /**
     * Decoded into ReasonResponse, a different type from viewPipelines' PipelineResponse, though
     * both post a field map.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_PIPELINES_WITH_REASONS)
    Call<ReasonResponse> getPipelinesWithReasons(@FieldMap Map<String, String> pipelineRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_DEAL)
    Call<BaseModel> updateDeal(@FieldMap Map<String, String> updateDealRequestData);

    /**
     * A separate path from updateDeal, so this request does not go through updateDeal's endpoint.
     */
    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_DEAL_SCORE)
    Call<BaseModel> updateDealScore(@FieldMap Map<String, String> dealScoreData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_CONTACT_DEALS)
    Call<BaseModel> getContactDeals(@FieldMap Map<String, String> getContactsDealsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.CHECK_DOMAIN)
    Call<BaseModel> checkDomain(@FieldMap Map<String, String> domainRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_TEAMS)
    Call<BaseModel> getTeams(@FieldMap Map<String, String> domainRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_SUB_USERS)
    Call<BaseModel> getSubUsers(@FieldMap Map<String, String> subUsersRequestData);

    /**
     * This login variant and the two after it all post form fields to separate paths and share
     * BaseModel as the result.
     */
    @FormUrlEncoded
    @POST(ApiInventory.LOGIN_ACCESS_TOKEN)
    Call<BaseModel> loginAccessToken(@FieldMap Map<String, String> loginAccessRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GOOGLE_SIGNUP)
    Call<BaseModel> googleSignup(@FieldMap Map<String, String> googleSignupRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GOOGLE_LOGIN)
    Call<BaseModel> googleLogin(@FieldMap Map<String, String> googleLoginRequestData);

    /**
     * A GET with query parameters, decoded into CustomFieldsResponse.
     */
    @GET(ApiInventory.GET_CUSTOM_FIELDS)
    Call<CustomFieldsResponse> getCustomFields(@QueryMap Map<String, String> customFieldsRequestData);

    /**
     * Multipart like addFile, so text fields in the map also have to be RequestBody values.
     */
    @Multipart
    @POST(ApiInventory.SEND_EMAIL)
    Call<BaseModel> sendEmail(@PartMap Map<String, RequestBody> sendEmailRequestData);

    /**
     * Posts form fields but decodes into GetEmailAliasResponse.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_EMAIL_ALIAS)
    Call<GetEmailAliasResponse> getEmailAlias(@FieldMap Map<String, String> sendEmailRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_DEAL_ACTIVITIES)
    Call<BaseModel> getDealActivities(@FieldMap Map<String, String> slotsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_DEAL_DETAILS)
    Call<BaseModel> getDealDetails(@FieldMap Map<String, String> slotsRequestData);

    /**
     * Posts to the listing path; the next two methods both write to one shared path.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_TASKS)
    Call<BaseModel> getTasks(@FieldMap Map<String, String> tasksRequestData);

    /**
     * changeTaskStatus and updateActivity resolve to the identical path, so they reach the same
     * endpoint and differ only in the map each caller builds.
     */
    @FormUrlEncoded
    @POST(ApiInventory.CHANGE_TASK_STATUS)
    Call<BaseModel> changeTaskStatus(@FieldMap Map<String, String> changeTaskRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_ACTIVITY)
    Call<BaseModel> updateActivity(@FieldMap Map<String, String> updateTaskRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.CREATE_ACTIVITY)
    Call<BaseModel> createActivity(@FieldMap Map<String, String> createActivityRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.SEARCH_GLOBAL)
    Call<BaseModel> search(@FieldMap Map<String, String> searchRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.FETCH_CONTACT)
    Call<BaseModel> fetchContact(@FieldMap Map<String, String> contactRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_DEAL_EMAILS)
    Call<BaseModel> getDealEmails(@FieldMap Map<String, String> emailsRequestData);

    /**
     * The conference calls post to four different paths that share one segment prefix, each
     * decoded into BaseModel.
     */
    @FormUrlEncoded
    @POST(ApiInventory.ADD_MEMBER_TO_CONFERENCE)
    Call<BaseModel> addMemberToPlivoConference(@FieldMap Map<String, String> conferenceRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.PLIVO_ALLOW_CALL)
    Call<BaseModel> checkPlivoBalance(@FieldMap Map<String, String> allowCallRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.PLIVO_INIT_CONFERENCE)
    Call<BaseModel> initPlivoConference(@FieldMap Map<String, String> initPlivoRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.END_CONFERENCE)
    Call<BaseModel> endPlivoConference(@FieldMap Map<String, String> endPlivoRequestData);

    /**
     * Shares UPLOAD_CALL_RECORDING with uploadRecording. This one form-encodes string fields,
     * while uploadRecording sends multipart parts, so choose the one that matches how the data is
     * held.
     */
    @FormUrlEncoded
    @POST(ApiInventory.UPLOAD_CALL_RECORDING)
    Call<BaseModel> uploadCallLogs(@FieldMap Map<String, String> uploadCallRequestData);

    /**
     * A GET whose result, unlike getCountries and getCity, is read through the generic BaseModel.
     */
    @GET(ApiInventory.APP_VERSION)
    Call<BaseModel> appVersion(@QueryMap Map<String, String> versionRequestData);

    @GET(ApiInventory.GET_COUNTRIES)
    Call<GetCountriesResponse> getCountries(@QueryMap Map<String, String> countriesRequestData);

    @GET(ApiInventory.GET_CITY)
    Call<CityResponse> getCity(@QueryMap Map<String, String> cityRequestData);

    /**
     * The same path as uploadCallLogs, sent as multipart RequestBody parts.
     */
    @Multipart
    @POST(ApiInventory.UPLOAD_CALL_RECORDING)
    Call<BaseModel> uploadRecording(@PartMap Map<String, RequestBody> requestData);

    /**
     * A GET taking a query map, decoded into GetAllTagResponse.
     */
    @GET(ApiInventory.GET_TAG_LIST)
    Call<GetAllTagResponse> getAllTag(@QueryMap Map<String,String> tagRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_SAMPLE_DATA)
    Call<BaseModel> getSampleData(@FieldMap Map<String, String> sampleDataRequestData);

    /**
     * The two outgoing-call methods post form fields to different paths and both return BaseModel.
     */
    @FormUrlEncoded
    @POST(ApiInventory.KNOWLARITY_CALLING)
    Call<BaseModel> knowlarityCalling(@FieldMap Map<String, String> knowlarityRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.EXOTEL_CALLING)
    Call<BaseModel> exotelCalling(@FieldMap Map<String, String> exotelCallRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_NOTIFICATION_STATUS)
    Call<BaseModel> updateNotificationStatus(@FieldMap Map<String, String> notificationStatusRequestData);

    /**
     * fetchDealSMS and fetchSMSDetails both decode into DealSMSResponse, so that model has to fit
     * the responses from both paths.
     */
    @FormUrlEncoded
    @POST(ApiInventory.FETCH_DEAL_SMS)
    Call<DealSMSResponse> fetchDealSMS(@FieldMap Map<String, String> updateTaskRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.FETCH_SMS_DETAILS)
    Call<DealSMSResponse> fetchSMSDetails(@FieldMap Map<String, String> updateTaskRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_HIPPO_CHAT)
    Call<BaseModel> getHippoChat(@FieldMap Map<String, String> hippoRequestData);

    /**
     * Takes no parameters, and its path constant is an absolute URL, which Retrofit uses in place
     * of the base URL; every other method here goes to the base URL's host.
     */
    @GET(ApiInventory.GET_IP_DETAILS)
    Call<IpResponseModel> getIpDetails();

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_CALL_SETTINGS)
    Call<BaseModel> updateCallSettings(@FieldMap Map<String, String> updateCallRequestData);

    /**
     * A bare GET with no parameters to the base URL's host, unlike getIpDetails.
     */
    @GET(ApiInventory.GET_COUNTRY_CODE)
    Call<BaseModel> getCountryCode();

    @FormUrlEncoded
    @POST(ApiInventory.GET_CALL_LOGS)
    Call<BaseModel> getCallLogs(@FieldMap Map<String, String> callLogsRequestData);

    /**
     * A GET with query parameters, read through BaseModel rather than the typed model
     * getCustomFields uses.
     */
    @GET(ApiInventory.GET_DATA_TYPE)
    Call<BaseModel> getDataTypes(@QueryMap Map<String, String> dataTypeRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_PASSWORD)
    Call<BaseModel> updatePassword(@FieldMap Map<String, String> updatePasswordRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_GMAIL_SETTINGS)
    Call<BaseModel> updateGmailSettings(@FieldMap Map<String, String> gmailSettingsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.GET_DEAL_CALLS)
    Call<BaseModel> getDealCalls(@FieldMap Map<String, String> updateTaskRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.WHATSAPP_ACTIVITY)
    Call<BaseModel> whatsappActivity(@FieldMap Map<String, String> whatsAppActivityNetworkRequest);

    /**
     * Decoded into WhatsappTemplateResponse; whatsappActivity above returns the generic BaseModel.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GET_WHATSAPP_TEMPLATE)
    Call<WhatsappTemplateResponse> getWhatsappTemplate(@FieldMap Map<String, String> gmailSettingsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_CONTACT)
    Call<BaseModel> updateContact(@FieldMap Map<String, String> gmailSettingsRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.MODIFY_DEALS)
    Call<BaseModel> modifyDeals(@FieldMap Map<String, String> gmailSettingsRequestData);
    
    /**
     * Decoded into SearchUserArray rather than BaseModel.
     */
    @FormUrlEncoded
    @POST(ApiInventory.SEARCH_USER)
    Call<SearchUserArray> searchUser(@FieldMap Map<String, String> gmailSettingsRequestData);

    /**
     * A GET with query parameters, decoded into JourneyData.
     */
    @GET(ApiInventory.GET_JOURNEYS)
    Call<JourneyData> getJourneys(@QueryMap Map<String, String> allRequestData);

    /**
     * Decoded into NotificationResponse, while getUnseenNotificationCount and
     * updateNotificationStatus return BaseModel.
     */
    @FormUrlEncoded
    @POST(ApiInventory.FETCH_NOTIFICATIONS)
    Call<NotificationResponse> fetchNotifications(@FieldMap Map<String, String> notificationsNetworkRequests);

    @FormUrlEncoded
    @POST(ApiInventory.GET_UNSEEN_NOTIFICATION_COUNT)
    Call<BaseModel> getUnseenNotificationCount(@FieldMap Map<String, String> notificationsNetworkRequests);

    @FormUrlEncoded
    @POST(ApiInventory.GET_GOOGLE_AUTH_URL)
    Call<BaseModel> getGoogleAuthUrl(@FieldMap Map<String, String> googleAuthCoderequest);

    /**
     * This method and the next two post to paths sharing one segment prefix, each a form-encoded
     * POST returning BaseModel.
     */
    @FormUrlEncoded
    @POST(ApiInventory.GENERATE_VIDEO_URL)
    Call<BaseModel> generateVideoURL(@FieldMap Map<String, String> urlRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.VALIDATE_URL)
    Call<BaseModel> validateVideoUrl(@FieldMap Map<String, String> valiateVideoUrlRequestData);

    @FormUrlEncoded
    @POST(ApiInventory.UPDATE_VIDEO_URL)
    Call<BaseModel> updateVideoUrl(@FieldMap Map<String, String> videoUrlRequestData);
}
