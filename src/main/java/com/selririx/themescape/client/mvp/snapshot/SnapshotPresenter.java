/*
 * Turns the viewport's graphics into an image file for the user and prints it the same way. On
 * save it reads the chosen format; if the link supports the download attribute, the rendered image
 * URL is saved locally, otherwise uploadImage posts it and the returned reference becomes the
 * link. A PrintEvent uploads a PNG and opens a print page for that reference. The view's busy
 * state is cleared on reveal and after every upload outcome.
 */
package com.selririx.themescape.client.mvp.snapshot;

import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Command;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.event.PrintEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.CoordBox;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class SnapshotPresenter extends PresenterWidget<SnapshotDisplay> {
  private final UIMessages messages;
  private final Parameters params;
  private final DispatchAsync dispatcher;
  private final ViewportDisplay viewport;

  @Inject
  public SnapshotPresenter(UIMessages messages,
                           Parameters params,
                           SnapshotDisplay display,
                           DispatchAsync dispatcher,
                           ViewportDisplay viewport,
                           EventBus eventBus
  ) {
    super(eventBus,display);
    this.messages=messages;
    this.params=params;
    this.dispatcher=dispatcher;
    this.viewport=viewport;
  }

  /**
   * The MIME type comes from the lowercased enum name, e.g. PNG gives "image/png"; the image
   * covers the viewport's coordinate box at the view's pixel size.
   */
  private String generateDownloadUrl(SnapshotFormat format) {
    String type="image/"+format.name().toLowerCase();
    CoordBox vp=viewport.getViewport().getValue();
    int width=viewport.getViewWidth();
    int height=viewport.getViewHeight();
    return viewport.getGraphics().toImageURL(vp,width,height,type);
  }

  @Override
  protected void onBind() {
    getView().saveClick().addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        final SnapshotFormat format=getView().formatValue().getValue();
        if (getView().downloadLink().supportsDownloadAttribute()) {
          String url=generateDownloadUrl(format);
          getView().downloadLink().setHref(url);
          // Same lowercasing, so JPEG saves as "snapshot.jpeg".
          String fname="snapshot."+format.name().toLowerCase();
          getView().downloadLink().setDownload(fname);
          getView().downloadLink().click();
          // Deferred so the popup closes only after the current click handling, including the link
          // click, has finished.
          Scheduler.get().scheduleDeferred(new Command() {
            @Override
            public void execute() {
              getView().hide();
            }
          });

        } else {
          // Busy disables saving during the upload; both callbacks clear it.
          getView().getBusyState().setValue(true);

          uploadImage(format, new Callback<String, Throwable>() {
            @Override
            public void onFailure(Throwable reason) {
              getView().getBusyState().setValue(false);
              getEventBus().fireEvent(new ServerErrorEvent(reason));
            }

            @Override
            public void onSuccess(String ref) {
              getView().getBusyState().setValue(false);
              String imageUri="ImageDownloadServlet?refid="+ref+"&name=snapshot";
              // A custom upload method also switches the download to its matching endpoint.
              if(params.get("upload_image_method", null) != null){
	        imageUri="getThemescapeImage.do?refid="+ref+"&name=snapshot";
	      }
              getView().downloadLink().setHref(imageUri);
              getView().downloadLink().click();
              Scheduler.get().scheduleDeferred(new Command() {
                @Override
                public void execute() {
                  getView().hide();
                }
              });
            }
          });
        }
      }

    });

    getEventBus().addHandler(PrintEvent.TYPE,new PrintEvent.Handler() {
      @Override
      public void onPrint(PrintEvent event) {
        print();
      }
    });

  }

  @Override
  protected void onUnbind() {
  }

  @Override
	public void onReveal(){
    // Each reveal starts idle with saving enabled.
    getView().getBusyState().setValue(false);
  }
  

  private void uploadImage(SnapshotFormat format, final Callback<String,Throwable> callback) {
    String postUri=params.get("upload_image_method", null);
    if (postUri==null)
      postUri="ImageUploadServlet";

    // The map parameter, empty when absent, is appended straight onto the endpoint path.
    postUri+=params.get("map", "");
    final RequestBuilder rb=new RequestBuilder(RequestBuilder.POST, postUri);
    rb.setHeader("Content-type","application/x-www-form-urlencoded");
    // The body carries w, h, the upper-case format name and the image URL, encoded because it may
    // hold characters reserved in form data.
    final StringBuilder sb=new StringBuilder();
    sb.append("w=").append(viewport.getViewWidth());
    sb.append("&h=").append(viewport.getViewHeight());
    sb.append("&format=").append(format.name());
    String data=generateDownloadUrl(format);
    sb.append("&data=").append(URL.encodeQueryString(data));
    try {
      rb.sendRequest(sb.toString(), new RequestCallback() {
        @Override
        public void onResponseReceived(Request request, Response response) {
          String status=response.getText().trim();
          // Success needs a leading OK and a colon; the reference is everything after the first
          // colon, so "OK:42" yields "42", and any other text becomes the failure message.
          if (status!=null && status.startsWith("OK") && status.indexOf(':')!=-1) {
            String ref=status.substring(status.indexOf(':')+1);
            callback.onSuccess(ref);
          } else {
            callback.onFailure(new Exception(status));
          }
        }

        @Override
        public void onError(Request request, Throwable exception) {
          callback.onFailure(exception);
        }
      });
    } catch (RequestException ex) {
      // Send-time exceptions reach the same failure callback as network errors.
      callback.onFailure(ex);
    }
  }

  private void print() {
    uploadImage(SnapshotFormat.PNG, new Callback<String, Throwable>() {
      @Override
      public void onFailure(Throwable reason) {
        getEventBus().fireEvent(new ServerErrorEvent(reason));
      }

      @Override
      public void onSuccess(String ref) {
        // The reference is appended directly to the print_page parameter.
        String url = params.get("print_page",null) + ref;
        String target = params.get("print_target",null);
        if (target == null) {
          target = "_blank";
        }
        openWindowAndFocus(url, target);
      }
    });
  }
  
  /**
   * window.open can return null, e.g. when a popup blocker stops it, so focus is called only on a
   * real window.
   */
  private native void openWindowAndFocus(String url, String target)/*-{
  	var win = $wnd.open(url, target);
  	if (win) {
  	  win.focus();
  	}
  }-*/;
}
