package com.bravano.vvportal.worker.uiworker;

import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.clicklistener.OnBSLongClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.network.RequestWorker;

/**
 * What a tap on a bookshelf cell does, on the shelf and in the series dialog alike.
 */
public class BookshelfWorker {

    /**
     * True when a cell of the list shows its long-press buttons; that state is then cleared, so
     * the tap only dismisses them.
     */
    public static boolean checkLongClick(OnBSLongClickListener listener) {
        if (listener.getLongClickFlag()) {
            listener.setLongClickFlag(false, -1);
            return true;
        }
        return false;
    }

    /** A book opens in the viewer (trial pages only when trialRead); a series opens its dialog. */
    public static void openItem(VVPBaseActivity act, ShelfItem item, boolean trialRead) {
        if (item.type == Const.ITEM_TYPE_BOOK) {
            BookViewerWorker.getInstance().openBookLoadingAct(act, item.goods.id, trialRead, false,
                    item.goods.companyId, item.goods.companyIdentifier, item.goods.identifier);
        } else {
            ((VVPShelfBaseActivity) act).openSeriesDialog(item.goods.id, item.goods.payed);
        }
    }

    /**
     * The bottom button under a long-pressed cell: 1 download (the item waits in the queue), 2 log
     * in, 3 buy, 4 stop the download.
     */
    public static void bottomClick(VVPBaseActivity act, ShelfItem item, int bottomType) {
        switch (bottomType) {
            case Const.BS_BOTTOM_TYPE_DOWNLOAD:
                if (RequestWorker.networkIsAvailable()) {
                    item.goods.dStatus = 4;
                    BookViewerWorker.getInstance().downloadByIdAndType(item.goods.id, item.type);
                } else {
                    act.networkErrorToast();
                }
                break;
            case Const.BS_BOTTOM_TYPE_LOGIN:
                act.thirdLogin();
                break;
            case Const.BS_BOTTOM_TYPE_BUY:
                double price = item.type == 1 ? TextTool.calculateDiscountPrice((Book) item.goods) : item.goods.curPrice;
                act.showPayFragment(item.goods.id, item.type, item.goods.name, String.valueOf(price),
                        item.goods.companyIdentifier, item.goods.identifier, item.goods.companyId, item.goods.cover);
                break;
            case Const.BS_BOTTOM_TYPE_DOWNLOADING:
                BookViewerWorker.getInstance().stopDownloadByIdAndType(item.goods.id, item.type);
                break;
            default:
                break;
        }
    }
}
