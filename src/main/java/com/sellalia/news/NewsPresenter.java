/*
 * Sends news requests over the app's mMessageNet and turns the record tables that come back into
 * NewsTitle or TextBean lists for the held view. The view type is fixed at construction and
 * checked with instanceof in each branch of handleEvent. One class therefore serves all four view
 * interfaces, and a reply whose caller code does not match the view's interface is ignored. Three
 * of the four request methods return silently when mMessageNet is null.
 */
package com.sellalia.news;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BasePresenter;
import com.sellalia.common.bean.RectBean;
import com.sellalia.common.bean.TextBean;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.QuoteRequests;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter，用于加载资讯。持有一个View（资讯标题、详情、分类或列表），供初始化时传入，
 * 根据View的类型对data进行处理并展示。
 */
public class NewsPresenter<T> extends BasePresenter {

    private T view;
    /**
     * Reused for every titles reply: it is cleared and refilled, then handed to the view as the
     * same list object.
     */
    private List<NewsTitle> titles = new ArrayList<>();

    private QlMobileApp app = QlMobileApp.getInstance();

    public NewsPresenter(T view) {
        this.view = view;
    }

    public void requestNewsTitles() {
        // Views that cannot build a query get no titles request at all.
        if (view instanceof NewsTitlesView) {
            NewsQuery query = ((NewsTitlesView) view).buildQuery();
            if (query == null) {
                return;
            }
            if (app.mMessageNet == null) {
                return;
            }
            QuoteRequests.queryNewsTitles(app.mMessageNet, query);
        }
    }

    public void requestNewsDetail(String title) {
        QuoteRequests.queryNewsDetail(app.mMessageNet, title);
    }

    public void requestById(int parentId) {
        if (app.mMessageNet == null) {
            return;
        }
        QuoteRequests.queryCategories(app.mMessageNet, parentId);
    }

    public void requestNewsList(RectBean bean) {
        if (app.mMessageNet == null) {
            return;
        }
        QuoteRequests.queryNewsList(app.mMessageNet, bean);
    }

    @Override
    public void handleEvent(int msgType, int errorNo, int caller, Object obj) {

        // Only msgType 0 is handled. errorNo selects the outcome and caller selects the kind of
        // request.
        if (msgType == 0) {

            switch (errorNo) {
                // With errorNo 102, only the titles request reacts, passing null to its view.
                case 102:
                    switch (caller) {
                        case 81:
                            if (view instanceof NewsTitlesView) {
                                ((NewsTitlesView) view).showTitles(null);
                            }
                            break;
                    }
                    break;
                case 100:

                    switch (caller) {
                        // 资讯标题
                        case 81:
                            if (view instanceof NewsTitlesView && obj instanceof RecordTable) {
                                titles.clear();
                                RecordTable recordTable = (RecordTable) obj;
                                NewsTitle newsTitle;
                                int size = recordTable.size();

                                for (int i = 0; i < size; i++) {
                                    // The field reads below take no row index, so they depend on
                                    // this call selecting row i first.
                                    recordTable.getTailInt(i);
                                    newsTitle = new NewsTitle();
                                    // Field 21 fills the date, 22 the code that NewsTitlesActivity
                                    // later sends as "bh_name", and 23 the title.
                                    newsTitle.date = recordTable.getString(21);
                                    newsTitle.code = recordTable.getString(22);
                                    newsTitle.title = recordTable.getString(23);
                                    titles.add(newsTitle);
                                }
                                ((NewsTitlesView) view).showTitles(titles);
                            }
                            break;
                        // 资讯内容
                        case 82:
                            if (view instanceof NewsContentView && obj instanceof RecordTable) {
                                RecordTable recordTable = (RecordTable) obj;
                                // Reads a single field with no getTailInt call, unlike the list
                                // branches.
                                String content = recordTable.getString(24);
                                ((NewsContentView) view).showContent(content);
                            }
                            break;
                        // 资讯分类
                        case 114:
                            if (view instanceof InformationListView && obj instanceof RecordTable) {
                                RecordTable recordTable = (RecordTable) obj;
                                TextBean bean;
                                int size = recordTable.size();
                                List<TextBean> categories = new ArrayList<>();
                                for (int i = 0; i < size; i++) {
                                    recordTable.getTailInt(i);
                                    bean = new TextBean();
                                    // The category id is what InformationActivity later sends as
                                    // RectBean.top. level is stored here but never read by
                                    // InformationActivity.
                                    bean.id = recordTable.getInt(32);
                                    bean.title = recordTable.getString(33);
                                    bean.level = recordTable.getInt(74);
                                    categories.add(bean);
                                }
                                ((InformationListView) view).showCategories(categories);
                            }
                            break;
                        // 分类下的资讯列表
                        case 115:
                            if (view instanceof InformationMoreView && obj instanceof RecordTable) {
                                RecordTable recordTable = (RecordTable) obj;
                                TextBean bean;
                                int size = recordTable.size();
                                // A fresh list is built for every reply, and InformationActivity
                                // copies it into its own newsList.
                                List<TextBean> news = new ArrayList<>();
                                for (int i = 0; i < size; i++) {
                                    recordTable.getTailInt(i);
                                    bean = new TextBean();
                                    // content becomes the row label, link becomes the url opened
                                    // on tap, and extra fills the date column.
                                    bean.content = recordTable.getString(23);
                                    bean.link = recordTable.getString(24);
                                    bean.extra = recordTable.getString(73);
                                    news.add(bean);
                                }
                                ((InformationMoreView) view).appendNews(news);
                            }
                            break;
                    }
                    break;
            }
        }
    }
}
