/*
 * Attaches diagnostic files to an issue that already exists on the tracker, as an Rx mapping step
 * that runs after the issue is created. call takes the creation response and builds request bodies
 * from the section, the item json, the user state, favorites, recent API requests, a screenshot,
 * crash info, running experiments and network state. It posts them all in one multipart request
 * that uses the issue's key as its path. The observable it returns always emits that same creation
 * response, whether the upload succeeds or fails, so later steps see only the issue.
 */
package flipboard.service;

import android.net.Uri;

import flipboard.abtest.ExperimentManager;
import flipboard.io.ApiRequestLog;
import flipboard.io.FavoriteSections;
import flipboard.json.JsonUtil;
import flipboard.model.UserState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.Observable;
import rx.functions.Func1;

/**
 * The issue supplies the feed id and the raw item json. The section and the screenshot uri are
 * optional and are read only when non-null.
 */
public final class IssueUploadFunc implements Func1 {
    final JiraClient.Issue issue;
    final Section section;
    final Uri uri;

    public IssueUploadFunc(JiraClient.Issue issue, Section section, Uri uri) {
        this.issue = issue;
        this.section = section;
        this.uri = uri;
    }

    @Override
    public final Object call(Object o) {
        // The input must be the creation response. Its key names the issue that receives the
        // files, and the same object is emitted at the end.
        final JiraClient.IssueResponse response = (JiraClient.IssueResponse) o;

        RequestBody sectionBody = null;
        String feedId = issue.fields.getFeedId();
        // The section is serialized only when the issue carries a feed id and a section was given.
        // Otherwise sectionBody stays null, and because Retrofit skips null part values, no
        // selectedSection.json file is sent.
        if (feedId != null && section != null) {
            android.support.v4.util.ArrayMap<String, Object> sectionData = new android.support.v4.util.ArrayMap<>();
            sectionData.put("inUserToc", section.inToc);
            sectionData.put("loading", section.inProgress.get());
            sectionData.put("EOF", section.isStub);
            sectionData.put("actionRefresh", section.ephemeral);
            sectionData.put("toc_data", section.tocSection);
            sectionData.put("meta", section.getMeta());
            sectionData.put("sidebar", section.getSidebar());
            sectionData.put("items", section.getItems());

            sectionBody = RequestBody.create(MediaType.parse("text/json"), JsonUtil.toJson(sectionData));
        }

        RequestBody itemBody = null;
        // itemData is already json text, so it is sent as it is, without serializing it again.
        if (issue.itemData != null) {
            itemBody = RequestBody.create(MediaType.parse("text/json"), issue.itemData);
        }

        UserState stateData = FlipboardManager.getInstanceStatic().getUser().createUserState();
        RequestBody userStateBody = RequestBody.create(MediaType.parse("text/json"), stateData.toString());

        RequestBody favoritesBody = RequestBody.create(MediaType.parse("text/json"), JsonUtil.toJson(FavoriteSections.getPreferences()));

        RequestBody apiRequestsBody = null;
        // The log is copied into a new list before slicing, so the slice works on a fixed set of
        // requests. With 350 logged requests the sublist runs from index 150 to 350, which is the
        // newest 200. With 120 the whole copy is used, and with none no apiRequests part is sent.
        final List<Object> allApiRequests = new ArrayList<Object>(ApiRequestLog.INSTANCE.getRequests());
        if(!allApiRequests.isEmpty()) {
            // only the last 200 requests are attached
            final List<Object> apiRequests = allApiRequests.size() > 200 ? allApiRequests.subList(allApiRequests.size() - 200, allApiRequests.size()) : allApiRequests;
            apiRequestsBody = RequestBody.create(MediaType.parse("text/json"), JsonUtil.toJson(apiRequests));
        }

        RequestBody imageBody = null;
        if (uri != null) {
            // The uri's path is opened as a local file and streamed as the screenshot part.
            imageBody = RequestBody.create(MediaType.parse("image/*"), new File(uri.getPath()));
        }

        // This body goes in the first part position, which the service interface names
        // history.json.
        RequestBody crashInfoBody = RequestBody.create(MediaType.parse("text/json"), JsonUtil.toJson(FlipboardManager.getInstanceStatic().crashInfo));
        RequestBody experimentsInfo = RequestBody.create(MediaType.parse("text/plain"), ExperimentManager.getRunningExperiments());

        // The network manager's connection, wifi, pause, type, metering, data-setting and
        // availability values are collected into one map and sent as networkInfo.json.
        android.support.v4.util.ArrayMap<String, Object> networkInfo = new android.support.v4.util.ArrayMap<>();
        networkInfo.put("connected", FlipboardManager.getInstanceStatic().getNetworkManager().isConnected());
        networkInfo.put("wifi", FlipboardManager.getInstanceStatic().getNetworkManager().isWifi());
        networkInfo.put("paused", FlipboardManager.getInstanceStatic().getNetworkManager().paused);
        networkInfo.put("network type", FlipboardManager.getInstanceStatic().getNetworkManager().getNetworkType());
        networkInfo.put("is_metered", FlipboardManager.getInstanceStatic().getNetworkManager().isMetered);
        networkInfo.put("reduce_data_use_setting", FlipboardManager.getInstanceStatic().getNetworkManager().getMobileDataSetting());
        networkInfo.put("available", FlipboardManager.getInstanceStatic().getNetworkManager().isAvailable());
        RequestBody networkInfoBody = RequestBody.create(MediaType.parse("text/json"), JsonUtil.toJson(networkInfo));

        // Parts are bound by position, so the argument order must match the parameter order of
        // attachments. The list of attachment results is dropped and replaced by the creation
        // response.
        return JiraClient.getJiraService().attachments(response.key, crashInfoBody, sectionBody, itemBody, userStateBody, favoritesBody, apiRequestsBody, imageBody, experimentsInfo, networkInfoBody)
                .map(new Func1<List<JiraClient.AttachmentsResponse>, JiraClient.IssueResponse>() {
                    @Override
                    public final JiraClient.IssueResponse call(List<JiraClient.AttachmentsResponse> attachments) {
                        return response;
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<JiraClient.IssueResponse>>() {
                    @Override
                    public final Observable<JiraClient.IssueResponse> call(Throwable throwable) {
                        // a failed upload still yields the created issue
                        return Observable.just(response);
                    }
                });
    }
}
