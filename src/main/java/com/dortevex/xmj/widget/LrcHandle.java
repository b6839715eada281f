/*
 * Loads timed lyric (LRC) text for a song into two parallel lists: the lyric text of each line and
 * the millisecond time of each timestamped line. readLRC opens the file, getInputStreamReader
 * picks a charset from its first bytes, and each line goes through addTimeToList and tag stripping
 * before its text is stored. getMusicLrcPath finds a file named after the song on external storage
 * and calls readLRC on a background thread, so the lists fill in after that call returns. Callers
 * read the results through getWords and getTime.
 */
package com.dortevex.xmj.widget;

import android.os.Environment;

import com.dortevex.xmj.music.LrcContent;
import com.dortevex.xmj.util.MusicUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcHandle {

	/**
	 * Gets one entry per line read, including header tags and lines without a timestamp, plus a
	 * message if reading fails.
	 */
	private List<String> mWords ;
	/**
	 * Gets an entry only for lines that carry a timestamp, so its size can be smaller than mWords
	 * and indexes need not line up.
	 */
	private List<Integer> mTimeList;
	private List<LrcContent> mLrclist ;
	
	public LrcHandle(){
		mWords = new ArrayList<String>();
		mTimeList = new ArrayList<Integer>();
		mLrclist=new ArrayList<LrcContent>();
	}
	
	/**
	 * 读取歌词文件的方法
	 * @param mp3Path
	 */
	public void readLRC(String mp3Path){
		File file =new File(mp3Path);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			BufferedInputStream bis=new BufferedInputStream(fis);
			BufferedReader br=getInputStreamReader(bis);
			String temp;
			while ((temp=br.readLine())!=null){
				addTimeToList(temp);
				String words;
							// For the artist, title and author header tags the text between the
							// first ':' and the first ']' is kept, e.g. "[ti:Song]" gives "Song".
							if (temp.indexOf("[ar:")!=-1||temp.indexOf("[ti:")!=-1||temp.indexOf("[by:")!=-1) {
				      int begin_index=temp.indexOf(":");
					int end_index=temp.indexOf("]");
					words= temp.substring(begin_index+1, end_index);
				}else{
			     int begin_index=temp.indexOf("[");
				int end_index=temp.indexOf("]");
				String lrcWord=temp;
				// Only the first bracketed tag is taken; replace then removes every copy of that
				// exact tag string, e.g. "[01:02.50]hello" gives "hello".
				if (begin_index!=-1&&end_index>begin_index) {
					String beginStr=temp.substring(begin_index, end_index+1);
					lrcWord=temp.replace(beginStr, "");
				}
				words = lrcWord;
				}
				mWords.add(words);
			}
			br.close();
			bis.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file leaves a single message in mWords and no times, so the lyric view
			// still has something to show.
			mWords.add("没有歌词文件，赶紧去下载");
		} catch (IOException e) {
			e.printStackTrace();
			mWords.add("没有读取到歌词");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 返回歌词List
	 * @return
	 */
	public List<LrcContent> getLrclist(){
		return mLrclist;
	}
	
	/**
	 * 返回歌词容器
	 * @return
	 */
	public List getWords(){
		return mWords;
	}
	/**
	 * 返回时间毫秒数容器
	 * @return
	 */
	public List getTime(){
		return mTimeList;
	}
	
	/**
	 * 时间转化成毫秒数方法
	 * @param timeStr 分秒的时间
	 * @return
	 */
	private int timeHandler(String timeStr){
		// Both separators are turned into ':' before splitting, e.g. "01:02.50" becomes [01, 02,
		// 50] and gives 60000 + 2000 + 500 = 62500 ms.
		timeStr=timeStr.replace(".", ":");
		String[] timeData =timeStr.split(":");
		int minSecond=Integer.parseInt(timeData[0])*60*1000;
		int secondSecond=Integer.parseInt(timeData[1])*1000;
		// 百分秒部分可省略
		int thirdSecond=timeData.length>2?Integer.parseInt(timeData[2])*10:0;
		return minSecond+secondSecond+thirdSecond;
	}
	
	/**
	 * 时间拆分方法
	 * @param timeString 有时间的歌词
	 */
	private void addTimeToList(String timeString){
		// Matches one- or two-digit minutes and seconds with an optional ".xx" or ":xx" part, all
		// in square brackets; only the first match on a line is recorded.
		String regex="\\[\\d{1,2}:\\d{1,2}([\\.:]\\d{1,2})?\\]";//要匹配的Pattern
		Pattern pattern=Pattern.compile(regex);//实例化Pattern，以便在txt中匹配同样的regex
		Matcher matcher=pattern.matcher(timeString);//实例化Matcher，以便在txt中查找pattern的正则表达式,并赋给matcher。
		
		if (matcher.find()){
			String timeStr=matcher.group();
			Integer timeInt=timeHandler(timeStr.substring(1, timeStr.length()-1));
			mTimeList.add(timeInt);//将时间毫秒数添加到list
		}
	}
	
	/**
	 * 读取歌词文件的编码格式
	 * @param bis BufferedInputStream
	 * @return
	 */
	private BufferedReader getInputStreamReader(BufferedInputStream bis){
		BufferedReader br=null;
		try {
			 // The mark of 4 bytes covers the 3 bytes read next, so reset() can rewind and the
			 // reader starts from the very first byte.
			 bis.mark(4);
             byte[] first3bytes = new byte[3];  
              //找到文档的前三个字节并自动判断文档类型。  
                bis.read(first3bytes);  
                bis.reset();  
                if (first3bytes[0] == (byte) 0xEF && first3bytes[1] == (byte) 0xBB  
                        && first3bytes[2] == (byte) 0xBF) {// utf-8  
                	
                    br=new BufferedReader(new InputStreamReader(bis,"utf-8"));

                } else if (first3bytes[0] == (byte) 0xFF  
                        && first3bytes[1] == (byte) 0xFE) {  
                	br=new BufferedReader(new InputStreamReader(bis,"unicode"));

                } else if (first3bytes[0] == (byte) 0xFE  
                        && first3bytes[1] == (byte) 0xFF) {  
                	br=new BufferedReader(new InputStreamReader(bis,"utf-16be"));

                } else if (first3bytes[0] == (byte) 0xFF  
                        && first3bytes[1] == (byte) 0xFF) {  
                	br=new BufferedReader(new InputStreamReader(bis,"utf-16le"));

                } else {  
                	// When the leading bytes match none of the byte-order marks checked above, the
                	// text is decoded as GBK.
                	br=new BufferedReader(new InputStreamReader(bis,"GBK"));  

                }  
		} catch (Exception e) {
			e.printStackTrace();  
		}
		
		// If creating the reader throws, the error is only printed and null is returned.
		return br;
	}
	
	public void getMusicLrcPath(String fileNameLRC){
		
		final String lrcname = fileNameLRC+".lrc";
		// Nothing is searched or read unless external storage is mounted.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			// The search walks from the external storage root, so it runs on its own thread, and
			// only the first file found is read.
			new Thread() { 
				public void run() {    
				try{
					String[] str={lrcname};
					File file = new File(Environment.getExternalStorageDirectory().toString());    // 路径为外部存储根目录

					List<String> listpath= MusicUtil.searchMp3Infos(file,str);

					if(listpath.size()>0){
						String lrcpath=listpath.get(0);
						readLRC(lrcpath);
					}

				}catch(Exception e){
					e.printStackTrace();
				}
			  }}.start();
		}
	}
	
}
