/*
 * Lists the current user's pending actions and lets the user answer them. The list is always built
 * from User.getCurrentUser().getActions(), and a swipe runs GetActionsRequest and rebuilds the
 * list once a non-null result arrives. Tapping an action parses its URL: the host picks the kind
 * of request and the path gives two numeric ids and a base64 name. Depending on the kind, a Popup
 * is wired to ContactRequestAnswerRequest, RejectJoinRequest, PaymentActivity or ProfileActivity,
 * or ContactRequestAcceptRequest runs at once. Answer results go through markActionDone, which
 * removes the action, closes the shared progress dialog and rebuilds the list.
 */
package com.raltetec.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.api.ContactRequestAcceptRequest;
import com.raltetec.api.ContactRequestAnswerRequest;
import com.raltetec.api.GetActionsRequest;
import com.raltetec.api.RejectJoinRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.createentity.PaymentActivity;
import com.raltetec.model.Action;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.utils.BaseActivity;
import com.raltetec.utils.Popup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsCenterActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds at most one dialog. It is non-null while a request started from this screen runs, and
     * hideProgress resets it to null so that the next showProgress builds a fresh one.
     */
    private ProgressDialog progressDialog = null;
    private View placeholder;
    private Popup popup;
    /**
     * The entity matched by showJoinRequestPopup. Its accept and reject listeners read this field
     * when clicked, so it belongs to the popup opened last.
     */
    private Entity entity;

    private void loadNotifications() {
        GetActionsRequest getActions = new GetActionsRequest(this);
        getActions.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                // A null result only stops the spinner, and the list keeps what it showed before.
                if (json != null) {
                    populateList();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        getActions.execute();

    }

    /**
     * Handle actions that need specific tasks
     *
     * @param action Action
     */
    private void handleAction(final Action action) {
        // Actions without a URL, or whose URL has no host, are ignored with no feedback.
        if (action.getUrl() == null || action.getUrl().isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(action.getUrl());
        if (uri == null) {
            return;
        }
        List<String> segments = uri.getPathSegments();

        String host = uri.getHost();
        if (host == null) {
            return;
        }
        // For example, a URL with host "request_join" and path /12/34/name gives the segments
        // "12", "34" and "name", so the first id is 12 and the second is 34. Any other host is
        // only logged.
        switch (host) {
            case "request_join":
            case "request_phone":
            case "request_phone_accepted":
                // All three hosts need both ids and the name segment. With fewer than three
                // segments nothing happens, even for the kinds that do not use the name.
                if (segments.size() < 3) {
                    return;
                }
                try {
                    // path segments : first id / second id / base64 text
                    Integer entityId = Integer.parseInt(segments.get(0));
                    Integer requestId = Integer.parseInt(segments.get(1));
                    String userName = "";
                    try {
                        // The name is base64 text decoded as UTF-8; if decoding fails, the name
                        // stays empty.
                        userName = new String(Base64.decode(segments.get(2), Base64.DEFAULT), "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // The ids are passed on in path order. For "request_phone" the first segment
                    // becomes the popup's requestId and the second its user_id.
                    switch (host) {
                        case "request_join":
                            showJoinRequestPopup(action, entityId, requestId, userName);
                            break;

                        case "request_phone":
                            showPhoneRequestPopup(action, entityId, requestId);
                            break;

                        // Only "request_phone_accepted" reaches this branch, because the outer
                        // switch admits just three hosts. Its first segment becomes contactId and
                        // its second requestId.
                        default:
                            requestContactInfo(action, entityId, requestId);
                            break;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric id ends the handling after the stack trace, and no popup or
                    // request follows.
                    e.printStackTrace();
                }
                break;

            default:
                Log.w(getClass().getSimpleName(), "--->action NOK " + host);
                break;
        }
    }

    /**
     * Phone requests reuse the join-request layout. The accept and no buttons each send a
     * ContactRequestAnswerRequest with true or false, and the action is then dropped from the list
     * whatever the result.
     */
    private void showPhoneRequestPopup(final Action action, final Integer requestId, final Integer user_id) {
        Log.d("Notif", "--->requestId=" + requestId + " userId=" + user_id);
        popup.setView(R.layout.action_join_request_popup);

        //title
        popup.setTitle(R.string.phone_request);

        View view = popup.getView();
        view.findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes and the blocking progress shows before the request starts.
                // markActionDone in the callback closes the progress again.
                popup.dismiss();
                showProgress();
                ContactRequestAnswerRequest request = new ContactRequestAnswerRequest(v.getContext(), action.getId(), requestId, user_id, true);
                request.setResultListener(new WebserviceTask.ResultListener() {
                    @Override
                    public void onResult(JSONObject json) {
                        markActionDone(action.getId());
                    }
                });
                request.execute();
            }
        });
        view.findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                showProgress();
                ContactRequestAnswerRequest request = new ContactRequestAnswerRequest(v.getContext(), action.getId(), requestId, user_id, false);
                request.setResultListener(new WebserviceTask.ResultListener() {
                    @Override
                    public void onResult(JSONObject json) {
                        markActionDone(action.getId());
                    }
                });
                request.execute();
            }
        });

        view.findViewById(R.id.show_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                Intent intent = new Intent(v.getContext(), ProfileActivity.class);
                // The profile is opened with a User built only from user_id and the action's image
                // URL. ProfileActivity then fetches the full user by that user's id once it
                // starts.
                intent.putExtra("mActor", new User(user_id, action.getImageUrl(), ""));
                startActivity(intent);
            }
        });

        showActionPopup(action);
    }

    /**
     * Popup for join request with validation button
     *
     * @param action     action
     * @param entity_id  id of entity
     * @param request_id id of the requesting user
     * @param user_name  userName
     */
    private void showJoinRequestPopup(final Action action, final Integer entity_id, final Integer request_id, final String user_name) {
        // Join requests are only handled for one of the current user's own entities. If entity_id
        // matches none of them, the method returns before any popup appears.
        ArrayList<Entity> entities = User.getCurrentUser().getEntities();
        entity = null;
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getId().equals(entity_id)) {
                entity = entities.get(i);
                break;
            }
        }
        if (entity == null) {
            return;
        }
        //title
        popup.setTitle(R.string.good_news);
        popup.setView(R.layout.action_join_request_popup);

        View view = popup.getView();
        view.findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // Accepting hands the decision to PaymentActivity, with the entity, the
                // requester's id and name, and the action id. The action stays in the list here,
                // and onRestart rebuilds the list when the user comes back.
                Intent intent = new Intent(v.getContext(), PaymentActivity.class);
                intent.putExtra("entity", entity);
                intent.putExtra("user_id", request_id.intValue());
                intent.putExtra("user_name", user_name);
                intent.putExtra("action_id", action.getId().intValue());
                startActivity(intent);
            }
        });
        view.findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing asks for confirmation first. Cancel closes only the dialog and leaves
                // the popup open.
                new AlertDialog.Builder(v.getContext(), R.style.AppTheme_DialogTheme)
                        .setTitle(getString(R.string.confirmation))
                        .setMessage(String.format(getString(R.string.reject_join_request_info), entity.getName()))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.confirm_reject, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RejectJoinRequest rejectRequest = new RejectJoinRequest(NotificationsCenterActivity.this, action.getId(), entity_id, request_id);
                                rejectRequest.setResultListener(new WebserviceTask.ResultListener() {
                                    @Override
                                    public void onResult(JSONObject json) {
                                        markActionDone(action.getId());
                                    }
                                });
                                // On confirm, the popup and the dialog close and the progress
                                // shows before the request runs, so that its result, whatever it
                                // is, can clear the progress in markActionDone.
                                popup.dismiss();
                                showProgress();
                                dialog.dismiss();
                                rejectRequest.execute();
                            }

                        })
                        .create().show();


            }
        });

        view.findViewById(R.id.show_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                Intent intent = new Intent(v.getContext(), ProfileActivity.class);
                intent.putExtra("mActor", new User(request_id, action.getImageUrl(), ""));
                startActivity(intent);
            }
        });

        showActionPopup(action);
    }

    /**
     * Removes the action from the current user's data, closes the progress dialog and redraws the
     * list. The callbacks call it on any result, null included.
     */
    private void markActionDone(final Integer id) {
        User.getCurrentUser().removeAction(id);
        hideProgress();
        populateList();
    }

    private void populateList() {
        User user = User.getCurrentUser();
        // Without a current user there is nothing to list, so the screen closes.
        if (user == null) {
            finish();
            return;
        }

        RecyclerView list = findViewById(R.id.list);
        ArrayList<Action> actions = user.getActions();
        // A missing list is treated as empty, which shows the placeholder instead of the list.
        if (actions == null) {
            actions = new ArrayList<>();
        }
        placeholder.setVisibility(actions.isEmpty() ? View.VISIBLE : View.GONE);

        // A new adapter is set on each call, so every rebuild shows the current user's actions as
        // they are at that moment.
        ActionAdapter adapter = new ActionAdapter(actions, new ActionAdapter.OnActionClickListener() {
            @Override
            public void onActionClick(Action action) {
                handleAction(action);
            }
        });
        list.setAdapter(adapter);
    }

    /**
     * The shared last step of both popups. They set the view, title and listeners before calling
     * this, and it fills in the text and image and then shows the popup.
     */
    private void showActionPopup(final Action action) {
        popup.setText(action.getTitle());
        //center popup text
        ((TextView) popup.findViewById(R.id.popup_txt)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // The Popup's own buttons are hidden, because the inflated layout supplies the accept, no
        // and profile buttons instead.
        popup.setBtnsVisibility(View.GONE);
        ImageView img;
        String imgSrc = action.getImageUrl();
        // An empty image URL leaves the image view untouched.
        if (!imgSrc.isEmpty()) {
            img = popup.findViewById(R.id.img);
            Picasso.get()
                    .load(imgSrc)
                    .into(img);
        }
        popup.show(this);
    }

    /**
     * Request user telephone
     *
     * @param action    Action
     * @param contactId contact id
     * @param requestId request id
     */
    private void requestContactInfo(final Action action, final Integer contactId, final Integer requestId) {
        // Phone-accepted actions open no popup. The request runs straight away, and its result may
        // open the contact's profile.
        showProgress();
        ContactRequestAcceptRequest request = new ContactRequestAcceptRequest(this, action.getId(), contactId, requestId);
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                hideProgress();
                if (json != null) {
                    try {
                        // With a "user" entry, this screen starts ProfileActivity and finishes.
                        // The callback still carries on after finish(), so the
                        // "contact_authorized" list below is stored on the current user as well.
                        if (json.has("user")) {
                            User user = new User(json.getJSONObject("user"));
                            Intent intent = new Intent(NotificationsCenterActivity.this, ProfileActivity.class);
                            intent.putExtra("mActor", user);
                            startActivity(intent);
                            finish();
                        }

                        if (json.has("contact_authorized")) {
                            JSONArray contacts = json.getJSONArray("contact_authorized");
                            User.getCurrentUser().setContactAuthorized(contacts);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        request.execute();
    }

    /**
     * progress
     */
    private void showProgress() {
        // A second call while a dialog is showing does nothing, so overlapping requests share one
        // dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's onCreate already runs with
        // this content view in place.
        setContentView(R.layout.activity_notifications_center);

        super.onCreate(savedInstanceState);

        popup = findViewById(R.id.popup);

        placeholder = findViewById(R.id.placeholder);
        swipeRefreshLayout = findViewById(R.id.srl_notifs);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications();
            }
        });

        // The first display uses the actions the current user already holds. No request is made
        // until the user swipes.
        populateList();
    }

    // Back from a screen that answered an action (a paid join request), the list shows what remains
    @Override
    protected void onRestart() {
        super.onRestart();
        populateList();
    }
}
