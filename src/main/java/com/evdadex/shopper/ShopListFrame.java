/*
 * Implements the shopping-list screen, where items can be added by voice, by typed text or code,
 * or by barcode scan, and all three paths end in one confirmation flow. The Add button's dialog
 * starts VoiceEntry, KeyEntry or ScanEntry. Each of these feeds ItemEntered, which looks up a code
 * with LoyaltyServer.GetItem or searches words with SearchItems while a cancellable "searching"
 * dialog is shown. Results go to ItemsFound, and failures go through ItemsNotFound into it.
 * ItemsFound offers a pick list with a quantity spinner, and AddShopItem appends the chosen item.
 * waitingID ties each asynchronous reply to the newest search, and text-to-speech is created
 * lazily for spoken apologies.
 */
package com.evdadex.shopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.common.tools.ref;
import com.evdadex.common.tools.tools;
import com.evdadex.shopper.data.ItemListsData;
import com.evdadex.shopper.data.StoreData;
import com.evdadex.shopper.model.ShopListItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Receives item state changes from the list adapter so that they can be mirrored into the cart
 * list.
 */
public class ShopListFrame extends ItemListFrame 
									implements ItemsListAdapter.OnDataChangeListener {
	/**
	 * Created by PrepareSpeak on the first voice entry and shut down in onDestroy.
	 */
	private TextToSpeech tts=null;
	/**
	 * Set true only after the engine initialised and accepted US English, and Speak stays silent
	 * until then.
	 */
	private boolean tts_ready=false;
	/**
	 * Index of the next apology to speak, and it wraps around the apologies array.
	 */
	private int excuse_style=0;
	/**
	 * Built once on the first search and reused, with only its message changed for each later
	 * search.
	 */
	private AlertDialog.Builder waitingAlert=null;
	private Handler waitingAlertCloseHandler=null;
	/**
	 * Identifies the latest search. Callbacks compare it with their own id and drop their result
	 * when it differs, and Cancel sets it to null so that any pending reply is ignored.
	 */
	private UUID waitingID=null;
    
    /**
     * Request code for the speech recogniser, matched in onActivityResult.
     */
    final int RESULT_VOICE=2;
    final int MaxMatchItems=20;
    /**
     * Marks this frame as the shopping list and chooses its layout before the view is built.
     */
    public ShopListFrame(){
    	super();
    	
    	itemListType=ItemListsData.LIST_SHOPPING;
		layout=R.layout.shop_layout;
    }

    /**
     * Wires the three filter toggles and the Add button, then routes volume keys to the music
     * stream.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	final ToggleButton 
	    	tb_1=(ToggleButton)view.findViewById(R.id.Button1),
	    	tb_2=(ToggleButton)view.findViewById(R.id.Button2),
	    	tb_3=(ToggleButton)view.findViewById(R.id.Button3);

    	tb_1.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
	    		@Override
				public void onCheckedChanged(CompoundButton buttonView,
	    									boolean isChecked) {
    				// Toggle 1 switches the adapter's dynamic mode on or off.
    				if(isChecked)
    					adapter.setDynamic(true);
					else
						adapter.setDynamic(false);
    				
    			}
	    	}
	    );

    	tb_2.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
	    		@Override
				public void onCheckedChanged(CompoundButton buttonView,
	    									boolean isChecked) {
    				// Toggle 2 applies a fixed filter string, and the empty string clears it.
    				if(isChecked)
    					adapter.SetFilter("21 22 31 11 12 41");
					else
    					adapter.SetFilter("");
    				}
			}
	    );

    	tb_3.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
	    		@Override
				public void onCheckedChanged(CompoundButton buttonView,
	    									boolean isChecked) {
	    					adapter.setFamily(isChecked);
    				}
			}
	    );
    	// The listener is attached first, so checking the toggle here goes through
    	// setDynamic(true) whenever the state actually changes.
    	tb_1.setChecked(true);

    	view.findViewById(R.id.ButtonAdd).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());

		    	builder.setTitle(R.string.entry_style_title)
		    	    		.setMessage(R.string.entry_style_prompt);
	    		
	    		// A single listener serves all three buttons.
	    		DialogInterface.OnClickListener o=
	    			new DialogInterface.OnClickListener() {
	 						@Override
	 						public void onClick(DialogInterface dialog,int which){
	 							dialog.dismiss();
	 							// Button presses report the negative BUTTON_* constants, and the
	 							// cases 0 to 2 also accept list-style indices.
	 							switch(which){
	 							case DialogInterface.BUTTON_NEGATIVE:
	 							case 0:
	 							    // The speech engine has to exist before VoiceEntry so that
	 							    // WaitSpeaking and later apologies have something to check.
	 							    PrepareSpeak();
	 							    VoiceEntry();
	 								break;
	 							case DialogInterface.BUTTON_POSITIVE:
	 							case 1:
	 								KeyEntry();
	 								break;
	 							case DialogInterface.BUTTON_NEUTRAL:
	 							case 2:
		 							ScanEntry();
		 							break;
	 							}
	 						}
	    			};

	    		builder.setNegativeButton(getResources().getString(
	    											R.string.entry_style_voice),
	    										o);
	    		builder.setNeutralButton(getResources().getString(
	    											R.string.entry_style_scan),
	    										o);
	    		builder.setPositiveButton(
	    				getResources().getString(R.string.entry_style_key), o);
	    		
	    		builder.show();
	    	}
		});
    	
    	// Volume keys then adjust the music stream, which text-to-speech plays on by default.
    	getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
    
    @Override
    public void onDestroy(){
    	// Stops any speech and frees the engine before the fragment goes away.
    	if(tts!=null){
    		tts.stop();
    		tts.shutdown();
    	}
    	super.onDestroy();
    }
    
	@Override
	public void onAdapterItemStateChange(ItemsListAdapter adapter, ShopListItem item) {
	    super.onAdapterItemStateChange(adapter, item);

	    // The mirroring runs only when the shop_frames string resource contains "B".
	    if(!getString(R.string.shop_frames)
	    		.contains("B"))
	    	return;

    	// Mirror the item state into list 500
	    try{
	    	// A normal state removes the item from the cart list, and any other state adds it.
	    	// Failures are swallowed, so the shopping list keeps its change either way.
	    	if(item.getState()==ShopListItem.STATE_NORMAL)
	    		ItemLists.getAdapter(ItemListsData.LIST_CART).removeItem(item);
		   	else
		   		ItemLists.getAdapter(ItemListsData.LIST_CART).addItem(item);
	    } catch(Exception e){
	    };
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or empty recogniser results are ignored.
        if (resultCode == Activity.RESULT_OK && null != data) {
            switch (requestCode) {
            case RESULT_VOICE:
                    // Holds the recogniser's alternative phrasings, best match first.
                    ArrayList<String> text=data.getStringArrayListExtra(
                                            RecognizerIntent.EXTRA_RESULTS);
                    // Posted to the handler, so the searching dialog opens from the message queue
                    // after the result callback returns.
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The empty code and the non-null values make ItemEntered do a
                                // word search. The repeat action restarts voice entry, and true
                                // marks the voice path so that apologies are spoken.
                                ItemEntered("", text.toArray(), new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        VoiceEntry();
                                    }
                                }, true);
                            }
                        });
                    break;
            }

        }
    }
    
    @Override
    protected void onScannedEntry(final String data) {
        // Only scans of 6 to 14 characters are accepted, and other reads are dropped without
        // feedback.
        if(data.length() > 5 && data.length() < 15) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null values argument makes ItemEntered look up the scanned code
                        // directly, and the repeat action starts another scan.
                        ItemEntered(data, null, new Runnable() {
                                
                                @Override
                                public void run() {
                                    ScanEntry();
                                }
                            }, false);
                    }
            });
        }
    }

    /**
     * Runs run at once when nothing is being spoken. Otherwise it polls every 100 ms until speech
     * ends or wtime seconds pass. For wtime 5 that is 5*1000/100 = 50 polls, about 5 s.
     */
    private void WaitSpeaking(final int wtime, final Runnable run){
    	if(tts==null || !tts.isSpeaking())
    		run.run();
    	else{
    		final Handler h=new Handler();
    		
    		// One-element array, so the anonymous Runnable can decrement the counter.
    		final int wait_v[]={wtime*1000/100}; 
    		h.post(new Runnable(){

				@Override
				public void run() {
					// Post-decrement checks the old value first, so the wait ends after the last
					// allowed poll or as soon as speech stops.
					if((wait_v[0]--)>0 && tts!=null && tts.isSpeaking())
						h.postDelayed(this, 100);
					else{
	    				try{
	    					// Errors from the deferred action are swallowed here but not on the
	    					// immediate path above.
	    					run.run();
	    				} catch (Exception e){}
	    			}
				}}
			);
    		
    	}
    }
    
    /**
     * Asks the system recogniser for free-form US English speech, after any current speech has
     * finished.
     */
    private void VoiceEntry(){
        final Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
    			RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

    	// When WaitSpeaking runs the action at once, a missing recogniser raises
    	// ActivityNotFoundException here and voice entry does nothing.
    	try {
    		WaitSpeaking(5, new Runnable(){

				@Override
				public void run() {
					startActivityForResult(intent, RESULT_VOICE);
				}
    		}
    		);
    	} catch (ActivityNotFoundException e) {
    		
    	}
    }
    
    /**
     * Shows a text box, treats the input as a product code when its length and digits fit, and
     * otherwise treats it as search text.
     */
    private void KeyEntry(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    	builder.setTitle(getResources().getString(R.string.entry_key_title));


	    	// Set up the input
	    	final EditText input = new EditText(getActivity());
	    	builder.setView(input);

	    	// Set up the buttons
	    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        String code=input.getText().toString();
	    	        String upc=null, text=code;
	    	        long id=0;
	    	        try{
	    	        	// Lengths 3, 4, 5, 12 and 13 are taken as codes as typed. Length 8 is
	    	        	// converted from UPC-E. Length 6 is padded with a zero on each side before
	    	        	// conversion. Length 10 is padded to 12, so "0123456789" becomes
	    	        	// "001234567890".
	    	        	int len=code.length();
	    	        	switch(len){
	    	        	case 3:
		    	        case 4:
		    	        case 5:
		    	        case 12:
	    	        	case 13:
	    	        		upc=code;
	    	        		break;
	    	        	case 8:
	    	        		upc=tools.convertUPCEtoUPCA(code);
	    	        		break;
	    	        	case 6:
	    	        		upc=tools.convertUPCEtoUPCA("0"+code+"0");
	    	        		break;
	    	        	case 10:
	    	        		upc="0"+code+"0";
		    	        	break;
	    	        	default:
	    	        		upc=null;
	    	        		break;
	    	        	}
	    	        	
	    	        	// Non-numeric input throws here, and the catch then turns it into search
	    	        	// text. For example, "milk" has length 4 but fails to parse.
	    	        	if(upc!=null)
	    	        		id=Long.parseLong(upc);
	    	        	// A parsed code above zero clears the text so that a code lookup is done.
	    	        	// A code that parses to zero, such as "0000", becomes a text search with
	    	        	// an empty code.
	    	        	if(id>0)
	    	        		text=null;
	    	        	else
	    	        		upc="";
	    	        }catch(Exception e){
	    	        	id=0;
	    	        	text=code;
	    	        	upc="";
	    	        }
	    	        
	    	        // The repeat action reopens this dialog after an item has been added.
	    	        ItemEntered(upc, 
	    	        		text!=null?new String[]{text}:null,
	    	        		new Runnable() {
								
								@Override
								public void run() {
									KeyEntry();
								}
							},
							false);

	    	    }
	    	});
	    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    }
	    	});
	    	
        	// The dialog is created before the focus listener so that the listener can reach its
        	// window.
        	final AlertDialog d=builder.create();

        	input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
        		@Override
        		public void onFocusChange(View v, boolean hasFocus) {
        			// Forces the soft keyboard open while the box has focus and hides it
        			// otherwise.
        			if(hasFocus)
        				d.getWindow().setSoftInputMode(
        						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        			else
        				d.getWindow().setSoftInputMode(
        						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        				
        		}
        	});
        	d.show();
    	}

    /**
     * Starts the lookup: a code lookup when values is null, otherwise a word search on values[0].
     * ripeat is handed on to restart the entry method. Any exception thrown before the lookup
     * starts falls through to ItemsNotFound.
     */
    private void ItemEntered(String code, 
    						Object[] values, 
    						Runnable ripeat,
    						boolean voice){
    	try{
        	String item="";
        	// An empty values array goes straight to the not-found path.
        	if(values!=null && values.length<1)
        		throw new Exception();

        	if(waitingAlert==null){
        		waitingAlert=new AlertDialog.Builder(getActivity());
        		waitingAlert.setTitle(getResources().getString(
        											R.string.searching_message));
        		DialogInterface.OnClickListener o=
        			new DialogInterface.OnClickListener(){

    					@Override
    					public void onClick(DialogInterface dialog, 
    																int which) {
    						// Cancel clears waitingID, so a reply that arrives later returns early
    						// and adds nothing.
    						dialog.dismiss();
    						waitingID=null;
    					}};
        		waitingAlert.setNegativeButton("Cancel", o);
        		waitingAlertCloseHandler=new Handler();
        	}
        	// The dialog shows the spoken or typed phrase, or the code for a code lookup.
        	if(values!=null)
        		waitingAlert.setMessage(values[0].toString());
        	else
        		waitingAlert.setMessage(code);
        	
        	// A fresh id for every search. The reference comparisons below work because each
        	// callback captures this exact object.
        	final UUID searchID=UUID.randomUUID();
    		waitingID=searchID;
    		
    		final AlertDialog waitingDialog = waitingAlert.show();

    		if(values==null){
	        	LoyaltyServer.GetItem(code, 
	        		new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyItem>() {
	    					@Override
	    					public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyItem result){
	    						// An id of zero or less means no match and is handled as a
	    						// failure, including its own waitingID check.
	    						if(result.getId()<=0){
	    							this.onTaskFailed(null);
	    							return;
	    						}
	    						if(waitingID!=searchID)
	    							return;
	    						else
	    							waitingID=null;
	    						try{
	    							String[] items=new String[1];
	    							items[0]=result.getDescription();
	    							String[] codes=new String[1];
	    							codes[0]=result.getUpc_no();
	    							BigDecimal[] prices=new BigDecimal[1];
	    							prices[0]=result.getRet_price();
	    							
	    							// Price is per group; convert it to a unit price
	    							int mul=result.getRet_group();
	    							// A group of 0 or 1 keeps the price as it is. For example,
	    							// 5.00 for a group of 3 becomes 1.67, rounded half-up to two
	    							// decimals.
	    							if(mul!=0 && mul!=1)
	    								prices[0]=
	    									prices[0].divide(
	    											new BigDecimal(mul), 2,
	    											RoundingMode.HALF_UP);
	    							
	    							ItemsFound(codes, items, prices,
	    									ripeat, voice);
	    						} finally{
		        					// Runs in finally, so the searching dialog closes 500 ms later
		        					// even if building the pick list fails.
		        					waitingAlertCloseHandler.postDelayed(
		        							new Runnable(){
		        								
		        								@Override
		        								public void run() {
		        									waitingDialog.dismiss();
		        								}}, 
		        							500);
	        					}
	    					}
	
	    					@Override
	    					public void onTaskFailed(Exception e) {
	    						if(waitingID!=searchID)
	    							return;
	    						else
	    							waitingID=null;
	    						try{
		    						// The scanned or typed code becomes the only choice, so it can
		    						// still be added as a memo.
		    						String[] strs=new String[1];
			    					strs[0]=code;
			    					
			    					ItemsNotFound(code, strs, ripeat, voice);
	    						} finally{
		        					waitingAlertCloseHandler.postDelayed(
		        							new Runnable(){
		        								
		        								@Override
		        								public void run() {
		        									waitingDialog.dismiss();
		        								}}, 
		        							500);
	        					}
		    				}
	    				}
	    		);
    		}
    		else{
    			// Splits on single whitespace characters and joins with commas, so "skim milk" is
    			// sent as "skim,milk".
    			String[] kns=values[0].toString().split("\\s");
    			item="";
    			for(String k: kns)
    				item+=k+',';
    			// Drops the trailing comma left by the loop.
    			if(item.length()>0)
    				item=item.substring(0, item.length()-1);
    			LoyaltyServer.SearchItems(item,0,MaxMatchItems,0,
    						new AbstractProgressableAsyncTask
    							.OnAsyncTaskCompleteListener<
    								ArrayList<LoyaltyServerModel.LoyaltyItem>>() {
    				
    					@Override
    					public void onTaskCompleteSuccess(
    									ArrayList<LoyaltyServerModel.LoyaltyItem> result) {
    						if(waitingID!=searchID)
    							return;
    						else
    							waitingID=null;
    						try {
	        					ArrayList<String> its=new ArrayList<String>();
	        					ArrayList<String> ids=new ArrayList<String>();
	        					ArrayList<BigDecimal> prices=
	        												new ArrayList<BigDecimal>();
	
	        					// The first row is always the raw phrase with the incoming code
	        					// and no price, so the user can keep their own words.
	        					its.add(values[0].toString());
	        					ids.add(code);
	        					prices.add(null);
	        					for(int i=0;i<result.size();i++){
	        						String it=result.get(i).getDescription();
	        						String id=result.get(i).getUpc_no();
	        						BigDecimal p=result.get(i).getRet_price();

	        						// Price is per group; convert it to a unit price
	        						int mul=result.get(i).getRet_group();
	        						if(mul!=0 && mul!=1)
	        							p=p.divide(new BigDecimal(mul), 2,
	        									RoundingMode.HALF_UP);
	        						
	        						// A result whose UPC is already in the list is dropped, so
	        						// each code appears at most once.
	        						if(ids.indexOf(id)<0){
	        							ids.add(id);
	        							its.add(it);
	        							prices.add(p);
	        						}
	        					}
	        					String[] codes=ids.toArray(new String[ids.size()]);
	        					String[] items=its.toArray(new String[its.size()]);
	        					BigDecimal[] prs=prices.toArray(
	        										new BigDecimal[prices.size()]);
	        					// Errors while building the lists are swallowed, and the finally
	        					// block still closes the dialog.
	        					ItemsFound(codes, items,prs, ripeat, voice);
    						} catch(Exception e){
    						} finally{
    							waitingAlertCloseHandler.postDelayed(
    	        						new Runnable(){
				
        								@Override
        								public void run() {
        									waitingDialog.dismiss();
        								}}, 
        							500);
        					}
    					}
    					
    					@Override
    					public void onTaskFailed(Exception e) {
    						if(waitingID!=searchID)
    							return;
    						else
    							waitingID=null;

    						try{
        						// On failure every recogniser alternative is passed on, and
        						// ItemsNotFound shows up to three of them.
        						ItemsNotFound(code, values, ripeat, voice);
        					} finally{
	        					waitingAlertCloseHandler.postDelayed(
	        							new Runnable(){
	        								
	        								@Override
	        								public void run() {
	        									waitingDialog.dismiss();
	        								}}, 
	        							500);
        					}
    					}
    				}
    			);
    		}
    	}catch(Exception ex){
    		ItemsNotFound(code, values, ripeat, voice);
    	}    	
    }

    /**
     * Turns unmatched input into choices without prices that all carry the same code. For example,
     * values of "milk", "mill", "mail" and "male" give three rows.
     */
    private void ItemsNotFound(String code, 
    							Object[] values,
    							Runnable ripeat,
    							boolean voice) {
    	String strs[];
		// With no values, a non-empty code is shown as "UPC #" plus the code, and otherwise an
		// empty row is shown.
		if(values.length>1){
			strs=new String[Math.min(3, values.length)];
			for(int i=0; i<3; i++)
				if(i<values.length)
					strs[i]=values[i].toString();
		}else{
			strs=new String[1];
			if(values.length==1)
				strs[0]=values[0].toString();
			else if(code.length()>0)
				strs[0]="UPC #"+code;
			else
				strs[0]="";
		}

		String[] codes=new String[strs.length];
		for(int i=0; i<strs.length; i++)
			codes[i]=code;
		
		ItemsFound(codes, strs, null, ripeat, voice);
    	}
    
    /**
     * Shows the confirmation list with a quantity picker and adds the selected row. codes, text
     * and prices, when present, are parallel arrays indexed by the selected row.
     */
    private void ItemsFound(
    			final String[] codes, 
    			final String[] text, 
    			final BigDecimal[] prices, 
    			final Runnable repeat,
    			final boolean voice){
    	final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		final AlertDialog.Builder builder = new AlertDialog.Builder(
																getActivity());

		String[] phrases=new String[text.length];
		// Appends a US currency price when one is known, for example "Milk - $1.67". Rows without
		// a price keep their plain text.
		if(prices!=null){
			for(int i=0; i<text.length; i++)
				phrases[i]=text[i]+
						(prices[i]!=null?
							(" - "+format.format(prices[i])):"");
			}
        else
        	phrases=text;
		
		final ItemsListDialogAdapter adapter=
							new ItemsListDialogAdapter(
									getActivity(),
									R.layout.dialog_item_list,
									R.id.DialogItemText, phrases,
									codes);
		
		// Holds the text of the chosen quantity, set by the spinner listener below. It is parsed
		// into a BigDecimal when a row is confirmed.
		final ref<String> quantity=new ref<String>("");
    	DialogInterface.OnClickListener o=
    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which){
								switch(which){
								// The positive button passes repeat as the completion action, so
								// entry starts again after the add. The neutral button passes null
								// and stops.
								case DialogInterface.BUTTON_POSITIVE:
									dialog.dismiss();
									
									AddShopItem(codes[adapter.getSelected()], 
											text[adapter.getSelected()], repeat, 
											new BigDecimal(quantity.value),
											prices!=null?
												prices[adapter.getSelected()]:
												null);
								
									break;
								case DialogInterface.BUTTON_NEUTRAL:
									dialog.dismiss();
									
									AddShopItem(codes[adapter.getSelected()], 
											text[adapter.getSelected()], 
											null, 
											new BigDecimal(quantity.value),
											prices!=null?
												prices[adapter.getSelected()]:
												null);
								
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									
									// On the voice path, the next apology is spoken before
									// retrying, and VoiceEntry's WaitSpeaking holds the recogniser
									// until it finishes.
									if(voice){
	    								CharSequence[] apologies=
												getResources().getStringArray(
														R.array.entry_apologies);
	    								Speak(apologies[
	    										(excuse_style)%
	    										apologies.length].toString());
	    								// Rotates through the apologies. With three of them, the
	    								// order is 0, 1, 2, 0.
	    								excuse_style=(excuse_style+1)%
	    										apologies.length;
									
	    							}

									repeat.run();
	    							
	    							break;
								// List taps arrive as row indices and only move the selection.
								default:
									adapter.setSelected(which);
							}
						}
					};

		String title;
		
		if(voice)
			title=getResources().getString(R.string.entry_voice_confirm);
		else
			title=getResources().getString(R.string.entry_confirm);
		builder.setTitle(title);
		
		builder.setSingleChoiceItems(text, 0, o);			   	
    	builder.setAdapter(adapter, o);
    	
    	// Preselects the first row so that confirming without a tap uses it.
    	adapter.setSelected(0);

    	builder.setNegativeButton(
    			getResources().getString(R.string.entry_wrong), o);
    	builder.setNeutralButton(
    			getResources().getString(R.string.entry_good), o);
    	builder.setPositiveButton(
    			getResources().getString(R.string.entry_loop), o);
    	// The dialog is created before its custom title, which needs the dialog's context.
    	AlertDialog dialog=builder.create();
		
		View titleView=new View(dialog.getContext());
		
		LayoutInflater inflater = (LayoutInflater)
						dialog.getContext().getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
		titleView = inflater.inflate(R.layout.add_item_title, null);
		((TextView)titleView.findViewById(R.id.TitleText)).setText(title);

	   	// The array backs the spinner's adapter, so the custom quantity below can overwrite a slot
	   	// in place.
	   	final String[] quantityItems={"1","2","3","4","5","6","7","8","9","10","Other"};
	   	final ArrayAdapter<String> itemsAdapter=
	   							new ArrayAdapter<String> (
	   								dialog.getContext(),
	   								android.R.layout.simple_spinner_item,
	   								quantityItems);
	   	final Spinner spinner = (Spinner)titleView.findViewById(R.id.Quantity);
	   	itemsAdapter.setDropDownViewResource(
	   								android.R.layout.simple_spinner_dropdown_item);
	   	spinner.setAdapter(itemsAdapter);
			
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view,
									int position, long id) {
				// Any choice other than the last, "Other", is taken directly as the quantity text.
				if(position<itemsAdapter.getCount()-1)
					quantity.value=((TextView)view).getText().toString();
				else{
					// Last entry asks for a custom quantity
					AlertDialog.Builder builder=
		    				new AlertDialog.Builder( dialog.getContext());

			    	builder.setTitle(getResources().getString(
			    								R.string.quantity_entry_title));

		
			    	// Set up the input
			    	final EditText input = new EditText(dialog.getContext());
			    	input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);

			    	builder.setView(input);

			    	// Set up the buttons
			    	builder.setPositiveButton("Ok",
			    							new DialogInterface.OnClickListener() { 
			    	    @Override
			    	    public void onClick(DialogInterface d, int which) {
			    	    	try{
			    	    		// The custom value replaces the slot just before "Other" and is
			    	    		// then selected. Entering 12 turns "10" into "12". An empty or
			    	    		// mistyped value throws here and leaves the quantity as it was.
			    	    		quantityItems[quantityItems.length-2]=new BigDecimal(input.getText().toString()).toPlainString();
			    	    		itemsAdapter.notifyDataSetChanged();
			    	    		spinner.setSelection(itemsAdapter.getCount()-2);
			    	    	} catch(Exception ex){}
			    	    }
			    	});
			    	builder.setNegativeButton("Cancel",
			    							new DialogInterface.OnClickListener() {
			    	    @Override
			    	    public void onClick(DialogInterface d, int which) {
			    	    	// Cancelling restores the spinner to the previous quantity. "3" maps
			    	    	// to position 2, and an unknown value maps to 0.
			    	    	int selection=0;
			    	    	try{
				    	        	selection=Arrays.asList(quantityItems)
				    	        						.indexOf(quantity.value);
			    	    		if(selection>=itemsAdapter.getCount() || selection<0)
			    	    			selection=0;
							}catch(Exception e){
								selection=0;
							}
			    	    	spinner.setSelection(selection);
			    	    }
			    	});
			    	
		        	// Created before the focus listener so that the listener can reach the
		        	// dialog's window.
		        	final AlertDialog d=builder.create();

		        	input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
		        		@Override
		        		public void onFocusChange(View v, boolean hasFocus) {
		        			if(hasFocus)
		        				d.getWindow().setSoftInputMode(
		        						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        			else
		        				d.getWindow().setSoftInputMode(
		        						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		        				
		        		}
		        	});
		        	d.show();
	    				
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
		dialog.setCustomTitle(titleView);
		
		dialog.show();

    	}
    
	/**
	 * Builds a ShopListItem from the chosen row and appends it. Empty text adds nothing and
	 * onComplete is never run.
	 */
	private void AddShopItem(String code,
						  String text,
						  final Runnable onComplete,
						  BigDecimal quantity, BigDecimal price) {
    	if(text==null || text.length()==0)
    		return;
    	// A missing quantity defaults to 1 and a missing price to 0.
    	if(quantity==null)
    		quantity=BigDecimal.ONE;
    	if(price==null)
    		price=BigDecimal.ZERO;

		// Text after " must be " becomes the must note. For example, "Milk must be skim" gives the
		// text "Milk" and the note "skim". The substring skips the marker, 9 characters or 8 for
		// " mustbe ". A marker at position 0 is not split.
		int i=text.toLowerCase(Locale.ENGLISH).indexOf(" must be ");
		int skip=9;
		if(i<0){
			i=text.toLowerCase(Locale.ENGLISH).indexOf(" mustbe ");
			skip=8;
		}
		
    	String must="";
    	// Only a marker found after the first character splits the text.
    	if(i>0){
    		must=text.substring(i+skip).trim();
    		text=text.substring(0, i).trim();
    	}
    	
    	// Rows without a code become memos, and rows with a code become items. The code is also
    	// passed as the last constructor argument.
    	int itemType=ShopListItem.TYPE_MEMO;
    	
    	if(code!=null && !code.equals(""))
    			itemType=ShopListItem.TYPE_ITEM_NEED;
    	
    	ShopListItem item=new ShopListItem(0, code, itemType,
    									text,"", quantity, 
    									price,
    									must, 
    									StoreData.GetDefaultItemGroup(), 
    									code);
    	// The adapter receives onComplete, which restarts entry after a "loop" confirmation.
    	adapter.appendItem(getActivity(), item, onComplete);
    }

	private String GetPreferedEngine(){
		return "";
	}

    /**
     * Builds the engine once. Initialisation is asynchronous, so tts_ready turns true only later,
     * and only if US English is available.
     */
    private void PrepareSpeak(){
    	if(tts == null){
    		tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
    		    @Override
    		    public void onInit(int status) {
    	    		String preferedEngine=GetPreferedEngine();
    		        if(status == TextToSpeech.SUCCESS) {
    		            int result = tts.setLanguage(Locale.US);
    		            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    		// The engine is switched only when a non-empty package name is
                    		// returned.
                    		if(preferedEngine.length()>0)
                    			tts.setEngineByPackageName(preferedEngine);
                    		// Speech runs at 1.75 times the normal rate with normal pitch.
                    		tts.setSpeechRate((float)1.75);
                    		tts.setPitch((float)1);
                            tts_ready=true;
                        }
                    }
                }
            });
    	}
    }
    
    /**
     * Speaks nothing before the engine is ready. QUEUE_FLUSH replaces any speech still queued.
     */
    private void Speak(String s){
        if(tts!=null && tts_ready)
        	tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
    }
}
