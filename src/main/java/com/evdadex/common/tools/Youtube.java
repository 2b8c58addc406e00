/*
 * Fetches the stream list for a YouTube video id and picks a stream URL by format id.
 * ExtractStreamsTask downloads the get_video_info page in the background and returns an ordered
 * map from Format to VideoStream. getURL, getClosestFormat and getSize then search that map.
 * usableFormats serves both as a filter and as the order getClosestFormat falls back through, and
 * formatSizes is indexed by the same positions.
 */
package com.evdadex.common.tools;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Youtube {
	/**
	 * The order matters: getClosestFormat steps to the entry before a missing id, and getSize uses
	 * an id's position to index formatSizes.
	 */
	static List<Integer> usableFormats=
		Arrays.asList(13,17,36,5,6,18,34,43,35,44,120,22,45,37,46,38);
	
	// sizes in the same order as usableFormats
	static List<Size> formatSizes = Arrays.asList(
			new Size(0,0),
			new Size(176,144),
			new Size(320,240),
			
			new Size(400,240),
			
			new Size(450,270),
			new Size(640,360),
			new Size(640,360),
			
			new Size(640,360),
			new Size(854,480),
			new Size(854,480),
			
			new Size(0,0),
			new Size(1280,720),
			new Size(1280,720),
			
			new Size(37,0),
			new Size(1920,1080),
			new Size(4096,3072)
	);
	
    public static class Format
    {
        protected int mId;
        public Format(String urlEncoded)
        {
            // Keeps the number before the first slash, for example "12/abc" gives 12; a
            // non-numeric prefix throws NumberFormatException.
            this.mId = Integer.parseInt(urlEncoded.split("/")[0]);
        }

        public Format(int id)
        {
            this.mId = id;
        }

        public int getId()
        {
            return mId;
        }

		@Override
        public boolean equals(Object obj)
        {
            return (!(obj instanceof Format)) ? false : (((Format)obj).mId == mId);
        }
    }
    
    public static class VideoStream
    {
        protected String mUrl;
        /**
         *
         * @param  urlEncoded URL encoded link to this video stream.
         */
        public VideoStream(String urlEncoded)
        {
            Map<String, String> params = new HashMap<String, String>();
            String[] pairs = urlEncoded.split("&");

            for(int i = 0; i < pairs.length; i++)
            {
                // Values are decoded only after splitting on '&' and '=', so separators encoded
                // inside a value survive; pairs without a value are skipped.
                String[] keyval = pairs[i].split("=");
                if(keyval == null || keyval.length < 2) continue;
                params.put(keyval[0], URLDecoder.decode(keyval[1]));
            }
            // A sig parameter, when present, is appended as a signature query parameter.
            mUrl = params.get("url") + (params.get("sig") != null ? "&signature=" + params.get("sig") : "");
        }

        public String getUrl()
        {
            return mUrl;
        }

    }
    
    public static class Size
    {
    	public int width;
    	public int height;
    	
    	Size(int w,int h){
    		width = w;
    		height = h;
    	}
    }
    
    public static String extractVideoId(String link) throws MalformedURLException
    {
        URL url = new URL(link);
        String videoId = null;
        // If v appears more than once, the last one wins; the result is null when there is none.
        String[] pairs = url.getQuery().split("&");

        for(int i = 0; i < pairs.length; i++)
        {
            String[] keyval = pairs[i].split("=");
            if(keyval[0].equals("v"))
                videoId = keyval[1];
        }

        return videoId;
    }
    
    public static String getURL(LinkedHashMap<Format, VideoStream> streams,int prefferedFormatId,int maxOptions)
    {
        String url = null;
        // Reset to 0 when the preferred id is met, and incremented on every pass that does not
        // break, including passes before that id is seen. A URL is taken only while it is
        // non-negative and only for ids in usableFormats, with later matches overwriting earlier
        // ones.
        int arrayIndex = -1;
        for(Format format : streams.keySet())
        {
            if(format.getId() == prefferedFormatId) arrayIndex = 0;
            if(arrayIndex >= 0 && usableFormats.contains(format.getId()))
            	url = streams.get(format).getUrl();
            if(arrayIndex >= maxOptions)
            	break;
            else
            	arrayIndex++;
        }

        return url;
    }
    
    public static int getClosestFormat(LinkedHashMap<Format, VideoStream> streams,int prefferedFormat){
    	int i=prefferedFormat;
    	while(true){
    		if(getURL(streams,i,0)==null){
    			// With no URL, the id's position in usableFormats is found; position 0 or an
    			// unlisted id (-1) gives -1, otherwise the search retries with the preceding id.
    			i=usableFormats.indexOf(i);
    			if(i<=0)
    				return -1;
    			else
    				i=usableFormats.get(i-1);
    		}else
    			return i;
    	}
    }
    
    public static Size getSize(LinkedHashMap<Format, VideoStream> streams,String url){
    	for(Format format : streams.keySet()){
    		if(streams.get(format).getUrl().equalsIgnoreCase(url)){
    			// Position 0 and unlisted ids both yield 0x0; formatSizes holds 0x0 at position 0
    			// anyway.
    			int index = usableFormats.indexOf(format.getId());
                if (index>0){
                    return formatSizes.get(index);
                }else
					return new Size(0,0);
    		}
    	}
		return new Size(0,0);
    }
    
    public static class ExtractStreamsTask extends AsyncTask<String,String,LinkedHashMap<Format, VideoStream>>
    {
		@Override
		protected LinkedHashMap<Format, VideoStream> doInBackground(String... params) {
			try
			{
	            //Download the "get_video_info?video_id=..." page
	            HttpClient httpClient = new DefaultHttpClient();
	            // params[0] is the video id; the whole response body is read and decoded as UTF-8.
	            HttpResponse response = httpClient.execute(new HttpGet("http://www.youtube.com/get_video_info?&video_id=" + params[0]));
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            response.getEntity().writeTo(baos);
	            String cont = new String(baos.toString("UTF-8"));

	            //Parse received "get_video_info" data
	            String[] links = cont.split("&");
	            Map<String, String> map = new HashMap<String, String>();
	            for(int i = 0; i < links.length; i++)
	            {
	                String[] keyval = links[i].split("=");
	                if(keyval == null || keyval.length < 2) continue;
	                map.put(keyval[0], URLDecoder.decode(keyval[1]));
	            }

	            //Get available formats
	            String fmtList = URLDecoder.decode(map.get("fmt_list"));
	            if(fmtList == null)
	            {
	            	return null;
	            }
	            String[] formats = fmtList.split(",");
	            //Get video streams info
	            String urlEncodedFmtStreamMap = map.get("url_encoded_fmt_stream_map");
	            if(urlEncodedFmtStreamMap == null)
	            {
	            	return null;
	            }
	            String[] streams = urlEncodedFmtStreamMap.split(",");

	            LinkedHashMap<Format, VideoStream> streamsMap = new LinkedHashMap<Format, VideoStream>();
	            // Formats and streams are paired by position up to the shorter list, and
	            // LinkedHashMap keeps the response order that getURL walks.
	            for(int i = 0; i < Math.min(formats.length, streams.length); i++)
	                streamsMap.put(new Format(formats[i]), new VideoStream(streams[i]));

	            return streamsMap;
	        }
	        catch (Exception e)
	        {
	        }
			// Any failure, including a network or parse error, yields null.
			return null;
		}
    }
}
