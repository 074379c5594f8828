/*
 * Supplies list rows for a chat history held as an array of SingleChatMessage, drawn from the
 * chat_message_item layout. getView colours each row by whether the author equals the logged-in
 * user, and fills in the author and the message text. When a document name is present, it also
 * shows a block whose buttons either hand the document content to the owning IODialogPanel's
 * reader or, after a confirmation dialog, ask the panel to execute it. clear() swaps in an empty
 * array, and getCount follows the array's length.
 */
package com.jalrero.dysolve.session.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.inet.NetworkService;
import com.jalrero.dysolve.core.inet.SingleChatMessage;

class ChatMessageItemAdapter extends BaseAdapter {
    private IODialogPanel activity;

    private SingleChatMessage[] history;

    ChatMessageItemAdapter(IODialogPanel activity, SingleChatMessage[] history) {
        this.activity = activity;
        // A null history becomes an empty array, so getCount returns 0 and getView is never asked
        // for a row.
        this.history = ( history == null ) ? new SingleChatMessage[0] : history;
    }

    @Override
    public int getCount() {
        return history.length;
    }

    /**
     * Returns constants for getItem and getItemId. Rows are matched to messages only by indexing
     * history with the position in getView.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a passed-in convertView is refilled rather than rebuilt. Every
        // field below is therefore set on both branches; for example, a reused row that had a
        // document gets its block hidden when the new message has no document name.
        if ( convertView == null )
            convertView = activity.getLayoutInflater().inflate(R.layout.chat_message_item, null, false);

        // Fill item with data according to current position

        final SingleChatMessage message =
                history[position];

        String author = message.getAuthor();

        // Set color respectively to the message author
        if ( author.equals(NetworkService.getUserLogin()) )
            convertView.setBackgroundColor(Settings.getColor(Settings.COLOR_FONT1));

        else
            convertView.setBackgroundColor(Settings.getColor(107));

        TextView userNameLabel =
                (TextView) convertView.findViewById(R.id.io_dlg_chat_item_username);

        userNameLabel.setText(author + ":");

        String documentName = message.getDocumentName();

        // Set attached docs (if necessary)
        LinearLayout documentBlock =
                (LinearLayout) convertView.findViewById(R.id.io_dlg_chat_item_document_block);

        // Buttons are rebound on each call, and the captured message is the one at this position.
        // This keeps a recycled row from acting on the document of the message it showed before.
        if ( !(documentName.isEmpty()) ) { // name is empty => content is empty
            TextView documentNameLabel =
                    (TextView) convertView.findViewById(R.id.io_dlg_chat_item_filename);

            documentNameLabel.setText(documentName);

            // Setup read button
            Button doReadButton =
                    (Button) convertView.findViewById(R.id.io_dlg_chat_item_read_button);

            doReadButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.sendDocumentToReader(message.getDocumentContent());
                        }
                    }
            );

            // Setup execute button
            Button doExecuteButton =
                    (Button) convertView.findViewById(R.id.io_dlg_chat_item_execute_button);

            doExecuteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            executeDocument(message.getDocumentName(), message.getDocumentContent());
                        }
                    }
            );

            // Make document accessible

            documentBlock.setEnabled(true); documentBlock.setVisibility(View.VISIBLE);
        }

        else { // remove inactive document block from the item
            documentBlock.setEnabled(false); documentBlock.setVisibility(View.GONE);
        }

        String msg = message.getMessage();

        TextView messageWrapper =
                (TextView) convertView.findViewById(R.id.io_dlg_chat_item_message_wrapper);

        if ( !(msg.isEmpty())  ) {
            messageWrapper.setText(msg);
        }

        else { // clear text left over from a recycled item
            messageWrapper.setText("");
        }

        return convertView;
    }

    /**
     * Replaces the array with an empty one, so getCount returns 0 from then on. The array passed
     * to the constructor is not modified.
     */
    public void clear() {
        history = new SingleChatMessage[0];
    }


    // Dialog Manager

    private void executeDocument(final String documentName, final String[] documentContent) {
        AlertDialog.Builder resetDialogBuilder =
                new AlertDialog.Builder(activity);

        resetDialogBuilder.setTitle("Execute Document!")
                .setMessage("Are you serious?")
                .setIcon(R.drawable.execute_button)
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.executeDocument(documentName, documentContent);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog executeDialog =
                resetDialogBuilder.create();

        executeDialog.show();
    }
}
