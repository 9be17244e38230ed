/*
 * Presents message file attachments as rows that each show the attachment's file name, built on a
 * grid-style base adapter. Both getItemView and getView inflate the same row layout and set the
 * same name. getFileURL gives callers the attachment's link with spaces encoded.
 */
package nec.esbu.bcms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nec.esbu.bcms.adapter.GridAsGridBaseAdapter;

public class AdapterFileAttachment extends GridAsGridBaseAdapter {
    /**
     * Static, so it is shared by all instances and replaced by whichever constructor ran last.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<DataMessageFileAttachment> arrFileAttachment = null;

    /**
     * Leaves the attachment list null, so counting or reading items needs the other constructor.
     */
    public AdapterFileAttachment(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    public AdapterFileAttachment(Context context, ArrayList<DataMessageFileAttachment> arrFileAttachment) {
        super(context);

        this.arrFileAttachment = arrFileAttachment;
        inflater = LayoutInflater.from(context);
    }

    public String getFileName(int pos) {
        return arrFileAttachment.get(pos).attachedFileName;
    }

    public String getFileURL(int pos) {
        // Only spaces are encoded, e.g. "my file.pdf" becomes "my%20file.pdf"; all other
        // characters pass through unchanged.
        return arrFileAttachment.get(pos).attachedFileURL.replaceAll(" ", "%20");
    }

    @Override
    public String getItem(int position) {
        return arrFileAttachment.get(position).attachedFileName;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected View getItemView(int position, View convertView,
                               ViewGroup parent) {
        View vi = convertView;


        if (convertView == null) {
            // Inflated only when there is no view to reuse; a recycled row is reused as is and
            // only its name text is rebound.
            vi = inflater.inflate(R.layout.list_fileattachment, null);
        }

        TextView txtFileName = (TextView) vi.findViewById(R.id.txtFileName);
        txtFileName.setText(String.valueOf(getFileName(position)));


        return vi;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;


        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_fileattachment, null);
        }

        TextView txtFileName = (TextView) vi.findViewById(R.id.txtFileName);
        txtFileName.setText(String.valueOf(getFileName(position)));


        return vi;
    }

    @Override
    public int getItemCount() {
        return arrFileAttachment.size();
    }


}
