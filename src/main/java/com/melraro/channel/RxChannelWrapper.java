/*
 * Adapts a blocking TSChannel to RxJava streams. A polling loop on a handler thread calls
 * recvNotify again and again. It publishes every return code on subj2 and each successful notify
 * body on subj. The handler thread is either one the wrapper owns or one the caller supplies, and
 * polling starts only after doLogin gets 0. Request methods send on that thread with sendRequest,
 * then listen to subj2 and retry recvResponse for their transaction on each tick until it stops
 * returning E_WOULDBLOCK; answers are checked against an XML envelope rooted at "M" and delivered
 * on the main thread. release stops the loop and ends both subjects with an error.
 */
package com.melraro.channel;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.melraro.client.MCHelper;
import com.melraro.client.TSXMLHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.log.Log;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RxChannelWrapper {
    protected static String TAG = "TSChannelWrapper";
    public static final int E_OK = 0;
    /**
     * Base for the channel's error codes: 3000 by default and 6000 when the channel is an MPU.
     * E_WOULDBLOCK is this base plus one (3001 or 6001) and means a response is not ready yet. The
     * field initializer already sets E_WOULDBLOCK to 3001, which is why both constructors
     * recompute it after changing the offset.
     */
    protected int E_OFFSET = 3000;
    private int E_WOULDBLOCK = E_OFFSET + 1;
    private TSChannel channel;
    private Handler handler;
    /**
     * Carries notify bodies. Being a PublishSubject, it gives a subscriber only the bodies
     * published after it subscribes.
     */
    private final PublishSubject<String> subj = PublishSubject.create();
    /**
     * Carries every recvNotify return code and serves as the tick on which pending requests retry
     * recvResponse. An error here ends every request still waiting.
     */
    private final PublishSubject<Integer> subj2 = PublishSubject.create();
    /**
     * True when the wrapper owns its HandlerThread, so release must also quit that looper.
     */
    private final boolean innerHandler;
    /**
     * Poll task used only with a caller-supplied Handler; it is null when the wrapper owns its
     * thread.
     */
    private final Runnable outterHandlerTask;


    /**
     * Starts a dedicated HandlerThread but sends no poll message yet; polling begins when
     * doLogin's login returns 0.
     */
    public RxChannelWrapper(TSChannel channel) {
        innerHandler = true;
        this.channel = channel;
        outterHandlerTask = null;
        if(channel instanceof MPU) {
            E_OFFSET = 6000;
            E_WOULDBLOCK = E_OFFSET + 1;
        }
        HandlerThread thread = new HandlerThread("TSChannelWrapper");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 1 drives polling; any other message is ignored.
                if (msg.what == 1) {
                    String[] msgBody = new String[1];
                    try {
                        int recvNotify = channel.recvNotify(msgBody);
                        // The code is published before the body so that pending requests get a
                        // retry tick even when no notify arrived.
                        subj2.onNext(recvNotify);

                        if (recvNotify == E_OK) {
                            subj.onNext(msgBody[0]);
                        } else if (recvNotify < E_OK) {
                            throw new IOException("channel error...");
                        }
                        // poll again at once after a notify, otherwise wait a little
                        handler.sendEmptyMessageDelayed(1, recvNotify > E_OK ? 100 : 0);
                    } catch (Throwable e) {
                        // Once terminated, the subjects ignore later onNext calls and give the
                        // error at once to new subscribers.
                        subj.onError(e);
                        subj2.onError(e);
                    }
                }
            }
        };
    }

    /**
     * Runs polling as a Runnable on the caller's Handler. All channel calls then happen on that
     * handler's thread, and release does not quit it.
     */
    public RxChannelWrapper(TSChannel channel, final Handler handler) {
        innerHandler = false;
        this.channel = channel;
        if (channel instanceof MPU) {
            E_OFFSET = 6000;
            E_WOULDBLOCK = E_OFFSET + 1;
        }
        this.handler = handler;
        outterHandlerTask = new Runnable() {
            @Override
            public void run() {
                String[] msgBody = new String[1];
                try {
                    int recvNotify = channel.recvNotify(msgBody);
                    subj2.onNext(recvNotify);

                    if (recvNotify == E_OK) {
                        subj.onNext(msgBody[0]);
                    } else if (recvNotify < E_OK) {
                        // Logs the failing code before the throw ends polling.
                        Log.i(TAG, "recvNotify error -------->" + recvNotify);
                        throw new IOException("channel error...");
                    }
                    // Reposting the same Runnable instance is what lets removeCallbacks in release
                    // cancel the loop.
                    handler.postDelayed(this, recvNotify > E_OK ? 100 : 0);
                } catch (Throwable e) {
                    subj.onError(e);
                    subj2.onError(e);
                }
            }
        };
    }

    /**
     * Runs the login callback on the channel thread and starts polling only when it returns 0. A
     * nonzero result still arrives as a success value, not an error. If login already signalled
     * the emitter itself, the later onSuccess is ignored under Single emitter rules.
     */
    public Single<Integer> doLogin(final TSChannelLogin login) {
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                int loginResult = login.login(channel, emitter);
                if (loginResult == 0) {
                    if (innerHandler) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.post(outterHandlerTask);
                    }
                }
                emitter.onSuccess(loginResult);
            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    public Flowable<String> getNotify() {
        // BUFFER queues notifications without bound for a slow consumer instead of dropping them.
        return subj.toFlowable(BackpressureStrategy.BUFFER);
    }

    public Observable<String> getNotifyObservable() {
        // Hands out the subject itself, with no backpressure.
        return subj;
    }

    /**
     * Sends without waiting for a reply. A nonzero send result is thrown as an IOException with
     * the code translated by DisplayFilter, and Completable.create routes that to onError.
     */
    public Completable doSendRequestNoResponse(final byte dstType,
                                               final String dstID,
                                               final String msgBody) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                int sendResult = channel.sendRequestNoResponse(dstType, dstID, msgBody);
                if (sendResult != E_OK){
                    throw new IOException("sendRequestNoResponse error " + DisplayFilter.translate(sendResult));
                }else{
                    emitter.onComplete();
                }
            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds a GET request with MCHelper for resInfo's puid, logs and sends it, then waits on
     * subj2 ticks for the matching response, which it parses with parseCommonResponse.
     */
    public Single<Element> requestElementCommonGetByOptID(final String OptID, final MCHelper.ResInfo resInfo){

        // sendRequest writes the transaction ID into this array, and the tick consumer later reads
        // it back from there.
        final int[] tranID = new int[1];
        return Single.create(new SingleOnSubscribe<Element>() {
            @Override
            public void subscribe(final SingleEmitter<Element> e) throws Exception {
                final String[] msg = new String[1];
                Element root = MCHelper.generateCommonGETRoot(channel, OptID, resInfo);
                msg[0] = TSXMLHelper.node2string(root.getOwnerDocument());
                android.util.Log.i(TAG, msg[0]);
                int sendResult = channel.sendRequest((byte) -55, resInfo.getPuid(), msg[0], tranID);
                if (sendResult == E_OK) {
                    // The array lets the consumer dispose its own subscription. No tick can arrive
                    // before d[0] is set, because this method and the polling both run on the same
                    // looper.
                    final Disposable[] d = new Disposable[1];
                    // Each tick only triggers another recvResponse attempt, so a dropped tick just
                    // means the retry happens on a later one.
                    d[0] = subj2.toFlowable(BackpressureStrategy.DROP).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // Runs on every tick, whatever the code was. msg doubles as the output
                            // buffer and overwrites the request text.
                            int recvResult = channel.recvResponse(tranID[0], msg);
                            if (recvResult == E_OK) {
                                try {
                                    Element root = parseCommonResponse(msg[0]);
                                    e.onSuccess(root);
                                } catch (Throwable throwable) {
                                    e.onError(throwable);
                                }
                                d[0].dispose();
                            } else if (recvResult != E_WOULDBLOCK) {
                                e.onError(new IOException("recvResponse error " + DisplayFilter.translate(recvResult)));
                                d[0].dispose();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            e.onError(throwable);
                        }
                    });
                } else {
                    e.onError(new IOException("channel error " + DisplayFilter.translate(sendResult)));
                }

            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the request element, serializes its whole owner document, and sends it to puid
     * without waiting for a reply.
     */
    public Completable requestElementNoResponse(final TSChannelRequestBuilder builder, final String puid) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                Element element = builder.onBuilderRequest();
                String body = TSXMLHelper.node2string(element.getOwnerDocument());
                int sendResult = channel.sendRequestNoResponse((byte) -55, puid, body);
                if (sendResult != E_OK) {
                    throw new IOException("sendRequestNoResponse error " + DisplayFilter.translate(sendResult));
                } else {
                    emitter.onComplete();
                }
            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same send-and-wait flow as requestElementCommonGetByOptID, but the request comes from
     * builder and only success or failure is reported.
     */
    public Completable requestElementCommonSet(final TSChannelRequestBuilder builder, final String puid) {
        final int[] tranID = new int[1];
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter e) throws Exception {
                final String[] msg = new String[1];
                Element root = builder.onBuilderRequest();
                msg[0] = TSXMLHelper.node2string(root.getOwnerDocument());
                android.util.Log.i(TAG, msg[0]);
                int sendResult = channel.sendRequest((byte) -55, puid, msg[0], tranID);
                if (sendResult == E_OK) {
                    final Disposable[] d = new Disposable[1];
                    d[0] = subj2.toFlowable(BackpressureStrategy.DROP).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            int recvResult = channel.recvResponse(tranID[0], msg);
                            if (recvResult == E_OK) {
                                try {
                                    // Parsed only so that nonzero SPError or Error attributes turn
                                    // into an error; the element is discarded.
                                    parseCommonResponse(msg[0]);
                                } catch (Throwable throwable) {
                                    e.onError(throwable);
                                }
                                e.onComplete();
                                d[0].dispose();
                            } else if (recvResult != E_WOULDBLOCK) {
                                e.onError(new IOException("recvResponse error " + DisplayFilter.translate(recvResult)));
                                d[0].dispose();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            e.onError(throwable);
                        }
                    });
                } else {
                    e.onError(new IOException("channel error " + DisplayFilter.translate(sendResult)));
                }

            }

        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same flow, but every exception from recvResponse or parsing goes to the single catch, which
     * reports it and stops listening.
     */
    public Single<Element> requestElementCommonGet(final TSChannelRequestBuilder builder, final String puid) {
        final int[] tranID = new int[1];
        return Single.create(new SingleOnSubscribe<Element>() {
            @Override
            public void subscribe(final SingleEmitter<Element> e) throws Exception {
                final String[] msg = new String[1];
                Element root = builder.onBuilderRequest();
                msg[0] = TSXMLHelper.node2string(root.getOwnerDocument());
                int sendResult = channel.sendRequest((byte) -55, puid, msg[0], tranID);
                if (sendResult == E_OK) {
                    final Disposable[] d = new Disposable[1];
                    d[0] = subj2.toFlowable(BackpressureStrategy.DROP).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            try {
                                int recvResult = channel.recvResponse(tranID[0], msg);
                                if (recvResult == E_OK) {
                                    Element root = parseCommonResponse(msg[0]);
                                    e.onSuccess(root);
                                    d[0].dispose();
                                } else if (recvResult != E_WOULDBLOCK) {
                                    // Thrown so that the catch below handles both the error report
                                    // and the dispose.
                                    throw new IOException("recvResponse error " + DisplayFilter.translate(recvResult));
                                }
                            } catch (Exception exception) {
                                e.onError(exception);
                                d[0].dispose();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable){
                            e.onError(throwable);
                        }
                    });
                } else {
                    e.onError(new IOException("channel error " + DisplayFilter.translate(sendResult)));
                }

            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the raw response text without parsing the envelope, so a nonzero Error attribute
     * does not fail it.
     */
    public Single<String> requestContentCommonGet(final TSChannelRequestBuilder builder, final String puid) {

        final int[] tranID = new int[1];
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(final SingleEmitter<String> e) throws Exception {
                final String[] msg = new String[1];
                Element root = builder.onBuilderRequest();
                msg[0] = TSXMLHelper.node2string(root.getOwnerDocument());
                int sendResult = channel.sendRequest((byte) -55, puid, msg[0], tranID);
                if (sendResult == E_OK) {
                    final Disposable[] d = new Disposable[1];
                    d[0] = subj2.toFlowable(BackpressureStrategy.DROP).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer){
                            try {
                                int recvResult = channel.recvResponse(tranID[0], msg);
                                if (recvResult == E_OK) {
                                    e.onSuccess(msg[0]);
                                    d[0].dispose();
                                } else if (recvResult != E_WOULDBLOCK) {
                                    throw new IOException("recvResponse error " + DisplayFilter.translate(recvResult));
                                }
                            } catch (Exception exception) {
                                // Skips the error when the subscriber has already disposed.
                                if(!e.isDisposed()){
                                    e.onError(exception);
                                }
                                d[0].dispose();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable){
                            if(!e.isDisposed()) {
                                e.onError(throwable);
                            }
                        }
                    });
                } else {
                    e.onError(new IOException("channel error " + DisplayFilter.translate(sendResult)));
                }

            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends a caller-built body. dstType is narrowed to a byte, so values outside -128..127 wrap;
     * for example, 300 becomes 44.
     */
    public Single<String> requestRawResponse(final int dstType, final String dstID, final String requestBody) {
        final int[] tranID = new int[1];
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(final SingleEmitter<String> e) throws Exception {
                final String[] msg = new String[1];
                msg[0] = requestBody;
                // A null or empty dstID is sent as "".
                int sendResult = channel.sendRequest((byte) dstType, TextUtils.isEmpty(dstID) ? "" : dstID, msg[0], tranID);
                if (sendResult == E_OK) {
                    final Disposable[] d = new Disposable[1];
                    // An error from subj2 here is passed on to this Single.
                    d[0] = subj2.toFlowable(BackpressureStrategy.DROP).subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            int recvResult = channel.recvResponse(tranID[0], msg);
                            if (recvResult == E_OK) {
                                e.onSuccess(msg[0]);
                                d[0].dispose();
                            } else if (recvResult != E_WOULDBLOCK) {
                                e.onError(new IOException("recvResponse error " + DisplayFilter.translate(recvResult)));
                                d[0].dispose();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            if (!e.isDisposed()) {
                                e.onError(throwable);
                            }
                        }
                    });
                } else {
                    e.onError(new IOException("channel error " + DisplayFilter.translate(sendResult)));
                }

            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Waits for the given Single to produce the request element, then sends its owner document and
     * returns the raw response text. An error from that Single skips the send.
     */
    public Single<String> requestElement(final byte dstType, final String dstID, final Single<Element> single) {
        final int[] tranID = new int[1];
        return single.flatMap(new Function<Element, SingleSource<? extends String>>() {
            @Override
            public SingleSource<? extends String> apply(final Element root){
                return Single.create(new SingleOnSubscribe<String>() {
                    @Override
                    public void subscribe(final SingleEmitter<String> e) throws Exception {
                        final String[] msg = new String[1];
                        msg[0] = TSXMLHelper.node2string(root.getOwnerDocument());
                        android.util.Log.i(TAG, msg[0]);
                        int sendResult = channel.sendRequest(dstType, TextUtils.isEmpty(dstID) ? "" : dstID, msg[0], tranID);
                        if (sendResult == E_OK) {
                            final Disposable[] d = new Disposable[1];
                            d[0] = subj2.toFlowable(BackpressureStrategy.DROP).subscribe(new Consumer<Object>() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    int recvResult = channel.recvResponse(tranID[0], msg);
                                    if (recvResult == E_OK) {
                                        e.onSuccess(msg[0]);
                                        d[0].dispose();
                                    } else if (recvResult != E_WOULDBLOCK) {
                                        e.onError(new IOException("recvResponse error " + DisplayFilter.translate(recvResult)));
                                        d[0].dispose();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    if (!e.isDisposed()) {
                                        e.onError(throwable);
                                    }
                                }
                            });
                        } else {
                            e.onError(new IOException("channel error " + DisplayFilter.translate(sendResult)));
                        }
                    }
                }).subscribeOn(AndroidSchedulers.from(handler.getLooper()));

            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Checks the envelope: the root must be "M", its first child carries SPError, and that child's
     * first child carries Error. A nonzero value in either becomes an ICVSErrorException with that
     * code. On success it returns the first child element of content, and a non-numeric attribute
     * makes parseInt throw.
     */
    public Single<Element> parseResponseParam(final String responseBody) {

        return Single.fromCallable(new Callable<Element>() {
            @Override
            public Element call() throws Exception {
                Element root = TSXMLHelper.parseXML(responseBody);
                if (!"M".equals(root.getTagName())) {
                    throw new IOException("Parse error!");
                }
                Element body = TSXMLHelper.getFirstChildElement(root);
                int subRetCode = Integer.parseInt(body.getAttribute("SPError"));
                if(subRetCode!=0){
                    throw new ICVSErrorException(subRetCode);
                }
                if(subRetCode == 0) {
                    Element content = TSXMLHelper.getFirstChildElement(body);
                    int retcode = Integer.parseInt(content.getAttribute("Error"));
                    if(retcode != 0){
                        throw new ICVSErrorException(retcode);
                    }
                    if(content.hasChildNodes()) {
                        return TSXMLHelper.getFirstChildElement(content);
                    }

                }

                return null;
            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Applies the same envelope checks as parseResponseParam but returns the content element
     * itself.
     */
    public Single<Element> parseResponseRes(final String responseBody) {

        return Single.fromCallable(new Callable<Element>() {
            @Override
            public Element call() throws Exception {
                Element root = TSXMLHelper.parseXML(responseBody);
                if (!"M".equals(root.getTagName())) {
                    throw new IOException("Parse error!");
                }
                Element body = TSXMLHelper.getFirstChildElement(root);
                int subRetCode = Integer.parseInt(body.getAttribute("SPError"));
                if(subRetCode!=0){
                    throw new ICVSErrorException(subRetCode);
                }
                if(subRetCode == 0) {
                    Element content = TSXMLHelper.getFirstChildElement(body);
                    int retcode = Integer.parseInt(content.getAttribute("Error"));
                    if(retcode != 0){
                        throw new ICVSErrorException(retcode);
                    }

                    return content;
                }

                return null;
            }
        }).subscribeOn(AndroidSchedulers.from(handler.getLooper())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Makes the same checks as parseResponseParam but reports a bad code as an IOException with a
     * translated message. For <M><X SPError="0"><Y Error="0"><P/></Y></X></M> it returns P, and
     * with no child element under Y it returns Y. With SPError="7", the message uses 7.
     */
    private static Element parseCommonResponse(String msg) throws ParserConfigurationException, SAXException, IOException {
        Element root = TSXMLHelper.parseXML(msg);
        if (!"M".equals(root.getTagName())) throw new IOException("Parse error!");
        Element body = TSXMLHelper.getFirstChildElement(root);
        int retCode = Integer.parseInt(body.getAttribute("SPError"));
        if(retCode == 0) {
            Element content = TSXMLHelper.getFirstChildElement(body);
            retCode = Integer.parseInt(content.getAttribute("Error"));
            if(retCode == 0){
                if(content.hasChildNodes()){
                    Element param = TSXMLHelper.getFirstChildElement(content);
                    if(param != null){
                        return param;
                    }
                }
                return content;
            }
        }
        throw new IOException("parseCommonResponse error " + DisplayFilter.translate(retCode));
    }

    /**
     * Stops polling and fails both subjects, so waiting requests and notify subscribers end with a
     * RuntimeException. The hasThrowable and hasComplete checks avoid signalling a subject that a
     * channel error has already ended.
     */
    public void release(){
        if(innerHandler){
            // Removes the queued poll before the looper quits.
            handler.removeMessages(1);
            // quitSafely exists from API 18. It lets messages already due still run, while quit
            // drops every pending message.
            if (Build.VERSION.SDK_INT >= 18) {
                handler.getLooper().quitSafely();
            } else {
                handler.getLooper().quit();
            }
            if (!subj2.hasThrowable() && !subj2.hasComplete()) {
                subj2.onError(new RuntimeException("RxChannelWrapper released"));
            }
            if (!subj.hasThrowable() && !subj.hasComplete()) {
                subj.onError(new RuntimeException("RxChannelWrapper released"));
            }
        } else {
            // Only cancels the poll task, because the caller still owns that handler's thread.
            handler.removeCallbacks(outterHandlerTask);
            if (!subj2.hasThrowable() && !subj2.hasComplete()) {
                subj2.onError(new RuntimeException("RxChannelWrapper released"));
            }
            if (!subj.hasThrowable() && !subj.hasComplete()) {
                subj.onError(new RuntimeException("RxChannelWrapper released"));
            }
        }

    }

    /**
     * Lets callers post work to the thread on which every channel call runs.
     */
    public Handler channelHandler() {
        return handler;
    }

    /**
     * Called on the channel thread. A return of 0 starts polling, and the emitter is passed in so
     * login can signal on its own.
     */
    public interface TSChannelLogin {
        int login(TSChannel channel, SingleEmitter<Integer> emitter) throws Exception;
    }

    /**
     * Called on the channel thread at subscribe time; the owner document of the returned element
     * is what gets sent.
     */
    public interface TSChannelRequestBuilder{
        Element onBuilderRequest() throws Exception;
    }
}
