/*
 * Runs a dots-and-boxes game on an m-by-n grid of boxes. It records drawn lines, keeps a line
 * count for each box, scores completed boxes, passes the turn, refreshes the score and board
 * images, and can undo the last line. A line "he" at (x, y) is the top edge of box (x, y), with x
 * from 0 to m; a line "ve" at (x, y) is its left edge, with y from 0 to n. Real moves go through
 * setHEdge or setVEdge, which append to clickedLinesArrayList, raise box counters and score
 * through checkH or checkV. makeMove drives a computer player through a Handler: it rebuilds
 * chainsList and tries strategies in a fixed order until one sets moveMade. Several helpers add
 * lines to clickedLinesArrayList only to test an outcome and then restore a copy, so during those
 * trials the list and the box counters can disagree.
 */
package com.pellavel.smartdots;

import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class GameLogic {
	private ActivityGame activityGame;
	TableLayout mTable;
	/**
	 * m is the number of box rows and n the number of box columns; both come from the one
	 * boardSize, so the grid is always square.
	 */
	public int m ;
	public int n ;
	/**
	 * Together with last_move_x and last_move_y, names the line drawn at image level 2; the type
	 * is null and both coordinates are -1 when no line is highlighted.
	 */
	private String last_move_type;
	private int last_move_x;
	private int last_move_y;
	/**
	 * Reset at the start of each computer move and set by a helper once it draws a line; each
	 * later step in makeMove runs only while it is still false, so at most one strategy acts per
	 * call.
	 */
	private boolean moveMade;
	public String gameMode;
	/**
	 * Selects the computer's strategy in makeMove and makeRandomMove: up to 1 is greedy plus
	 * random, above 1 uses chains and free lines, 3 and up gives away the shortest chain, 5 and up
	 * also filters random moves by the parity of long chains.
	 */
	public int playerRank;
	private int[] squareLevel = new int[]{1,2};
	/**
	 * Milliseconds passed to postDelayed before a computer move runs.
	 */
	private int delay;
	public int[] score = new int[2];
	/**
	 * Index 0 or 1 of the player to move; flipped with 1 - player so it never leaves that range.
	 */
	public int player;
	/**
	 * Kept in the order lines were drawn; undo depends on the last entry being the most recent
	 * real move.
	 */
	public ArrayList<LINE> clickedLinesArrayList = new ArrayList<LINE>();
	public ArrayList<BOX> boxesArrayList = new ArrayList<BOX>();
	Handler handler = new Handler();
	public boolean sound = true;
	public boolean vibration= true;
	public TextView leftScoreCount;
	public TextView rightScoreCount;
	/**
	 * Scratch list shared by the computer-move helpers: getChains fills it, and
	 * findBoxesWithOneClickedLine reshapes it before the take and block helpers read it.
	 */
	ArrayList<ArrayList<BOX>> chainsList = new ArrayList<ArrayList<BOX>>();
	private ImageView movingFrame;
	
	public GameLogic(ActivityGame tactivityGame, int boardSize, String tGameMode) {
		activityGame = tactivityGame;
		mTable = (TableLayout) activityGame.findViewById(R.id.gameBoardTable);

		m = boardSize;
		n = boardSize;		
		gameMode = tGameMode;

		for(int i = 0; i < m; i++) {
			for(int j = 0; j < n; j++) {
				boxesArrayList.add(new BOX(i, j));
			}
		}
		leftScoreCount = (TextView) activityGame.findViewById(R.id.leftScoreCount);
		rightScoreCount = (TextView) activityGame.findViewById(R.id.rightScoreCount);
		movingFrame = (ImageView) activityGame.findViewById(R.id.movingFrame);
		// Throws NumberFormatException if the resource text is not an integer; the value is used
		// as a delay in milliseconds.
		delay = Integer.parseInt(tactivityGame.getString(R.string.android_move_duration));
	}
	
	/**
	 * Resets scores, highlight and lines for a new game. The boxes are rebuilt rather than kept,
	 * because their clickedLines counters would otherwise carry over from the previous game.
	 */
	public void start() {
		score[0] = 0;
		score[1] = 0;
		last_move_type = null;
		last_move_x = -1;
		last_move_y = -1;
		clickedLinesArrayList.clear();
		boxesArrayList.clear();
		for(int i = 0; i < m; i++) {
			for(int j = 0; j < n; j++) {
				boxesArrayList.add(new BOX(i, j));
			}
		}
		player = 0;
		updateScores();
		// Passing true places the frame over player 0 without the sliding animation.
		moveFrame(true);
	}

	/**
	 * Linear scan over every drawn line, so cost grows with the number of moves; the type must
	 * match "he" or "ve" exactly, and the player stored in a LINE is ignored.
	 */
	public boolean isLineClicked(int x, int y, String type) {
		//returns whether a specific line is clicked in clickedLinesArrayList
		int total = clickedLinesArrayList.size(), k;
		LINE obj;

		for(k = 0; k < total; k++) {
			obj = clickedLinesArrayList.get(k);
			if(obj.x == x && obj.y == y && obj.type.equals(type)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null for coordinates outside the grid, so callers check the bounds first, as
	 * setHEdge does with x > 0 and x < m.
	 */
	public BOX getBox(int x, int y) {
		//returns the box at a specific coordinate
		BOX obj = null;
		int total = boxesArrayList.size();

		for(int k = 0; k < total; k++) {
			if(boxesArrayList.get(k).x == x && boxesArrayList.get(k).y == y) {
				obj = boxesArrayList.get(k);
				break;
			}
		}

		return obj;
	}

	/**
	 * Identifies a line by coordinates and type; the same line drawn twice would be two separate
	 * entries, which isLineClicked cannot tell apart.
	 */
	class LINE {
		//structure to store any clicked line 
		//x and y coordinates , type ("he" "ve") and the clicking player
		int x, y;
		String type;
		int player;
		public LINE(int tx,int ty,String ttype,int tplayer) {
			x = tx;
			y = ty;
			type = ttype;
			player = tplayer;
		}
	}

	/**
	 * clickedLines is a counter that setHEdge, setVEdge and updateBoxes keep in step, while
	 * getClickedLines and the is...LineClicked methods read clickedLinesArrayList directly. During
	 * trial lines the list changes but the counter does not.
	 */
	class BOX {
		//structure to store any box and number of times it gets clicked on
		int x, y;
		int clickedLines = 0;
		public BOX(int tx, int ty) {
			x = tx;
			y = ty;
		}
		/**
		 * Counts the top, left, bottom and right edges from the line list, giving a value from 0
		 * to 4.
		 */
		public int getClickedLines() {
			int clickedLines = 0;
			if(isLineClicked(x, y, "he")) {
				clickedLines++;
			}
			if(isLineClicked(x, y, "ve")) {
				clickedLines++;
			}
			if(isLineClicked(x + 1, y, "he")) {
				clickedLines++;
			}
			if(isLineClicked(x, y + 1, "ve")) {
				clickedLines++;
			}
			return clickedLines;			
		}
		public boolean isTopLineClicked() {
			return isLineClicked(x, y, "he");
		}
		public boolean isLeftLineClicked() {
			return isLineClicked(x, y, "ve");
		}		
		public boolean isBottomLineClicked() {
			return isLineClicked(x + 1, y, "he");
		}
		public boolean isRightLineClicked() {
			return isLineClicked(x, y + 1, "ve");
		}
	}

	/**
	 * Callers must pass a line that is not drawn yet; nothing here checks, and the box counters
	 * and the move list would both count a repeated line again.
	 */
	public void setHEdge(int x, int y) {
		if(sound) {
			if(!(gameMode.equals("single") && player == 1)) {
				ActivityMain.playSound(3);
			}
		}
		markLastMove(x, y, "he");
		clickedLinesArrayList.add(new LINE(x,y,"he", player));
		// Line x = 0 is the top border and touches only box (0, y); line x = m is the bottom
		// border and touches only box (m - 1, y); any other row touches the box above and the box
		// below.
		if(x > 0) {
			BOX obj = getBox(x - 1, y);
			obj.clickedLines++;
		}
		if(x < m) {
			BOX obj = getBox(x, y);
			obj.clickedLines++;
		}
		// checkH reads the counters, so they must be raised first; it returns true if this line
		// brought one or two boxes to 4.
		boolean hit = checkH(x, y);
		if(vibration && hit) {
			if(!(gameMode.equals("single") && player == 1)) {
				ActivityMain.vibrator.vibrate(40L);
			}
		}
		// The turn passes only when no box was completed, which is the rule makeMove relies on to
		// keep moving for player 1.
		if(!hit) {
			player = 1 - player;
		}
		moveFrame(hit);
	}

	/**
	 * Mirror of setHEdge for a vertical line: column y = 0 touches only box (x, 0) on its right, y
	 * = n only box (x, n - 1) on its left.
	 */
	public void setVEdge(int x, int y) {
		if(sound) {
			if(!(gameMode.equals("single") && player == 1)) {
				ActivityMain.playSound(3);
			}
		}
		markLastMove(x, y, "ve");
		clickedLinesArrayList.add(new LINE(x, y, "ve", player));

		if(y > 0) {
			BOX obj = getBox(x, y - 1);
			obj.clickedLines++;
		}
		if(y < n) {
			BOX obj = getBox(x, y);
			obj.clickedLines++;
		}
		boolean hit = checkV(x, y);
		if(vibration && hit) {
			if(!(gameMode.equals("single") && player == 1)) {
				ActivityMain.vibrator.vibrate(40L);
			}
		}

		if(hit == false) {
			player = 1 - player;
		}
		moveFrame(hit);
	}

	/**
	 * Tags are built by plain concatenation, so "he" with x = 1 and y = 2 looks up "he12". The new
	 * line goes to level 2 before the previous one drops to level 1.
	 */
	private void markLastMove(int x, int y, String type) {
		//marks the last made move
		ImageView img = (ImageView) mTable.findViewWithTag(type + x + y);
		if(img != null) {
			img.setImageLevel(2);
		}

		if(last_move_type != null) {
			ImageView last_move_img = (ImageView) mTable.findViewWithTag(last_move_type + last_move_x + last_move_y);
			if(last_move_img != null) {
				last_move_img.setImageLevel(1);
			}
		}
		last_move_type = type;
		last_move_x = x;
		last_move_y = y;
	}	

	protected void undo() {
		if(clickedLinesArrayList.size() > 0) {
			// Snapshot of the current player's score; if it drops while the boxes are rolled back,
			// the undone line had completed a box.
			int tscore = score[player], x, y;
			String type;
			LINE lastLine = clickedLinesArrayList.get(clickedLinesArrayList.size() - 1);
			type = lastLine.type;
			x = lastLine.x;
			y = lastLine.y;			
			//first remove the line
			ImageView img = (ImageView) mTable.findViewWithTag(type + x + y);
			// Level 0 draws the line as not taken.
			img.setImageLevel(0);

			//then make suitable changes to all clickedLines of boxes around it
			if(type.equals("he")) {
				if(x > 0) {
					updateBoxes(x - 1, y);
				}
				if(x < m) {
					updateBoxes(x, y);
				}
			} else if(type.equals("ve")) {
				if(y > 0) {
					updateBoxes(x, y - 1);
				}
				if(y < n) {
					updateBoxes(x, y);
				}
			}
			// A completing line keeps the turn, so the current player is the one who scored; if
			// that score fell, the turn stays, otherwise it goes back to the other player.
			boolean hit = false;
			if(tscore > score[player]) {
				hit = true;
			} 
			else {
				player = 1 - player;
			}
			updateScores();
			moveFrame(hit);			
			// The line leaves the list only after the boxes and turn are settled; the new last
			// entry then becomes the highlighted line, or the highlight is cleared when the list
			// is empty.
			clickedLinesArrayList.remove(clickedLinesArrayList.size() - 1);

			if(clickedLinesArrayList.size() > 0) {
				lastLine = clickedLinesArrayList.get(clickedLinesArrayList.size() - 1);
				last_move_type = lastLine.type;
				last_move_x = lastLine.x;
				last_move_y = lastLine.y;		
				
				img = (ImageView) mTable.findViewWithTag(last_move_type + last_move_x + last_move_y);
				img.setImageLevel(2);
			} else {
				last_move_type = null;
				last_move_x = -1;
				last_move_y = -1;
			}
		}		
	}

	/**
	 * A box still at 4 lines was completed by this line, so its square image is cleared and the
	 * point is taken from the current player before the counter drops to 3.
	 */
	private void updateBoxes(int x, int y) {
		if(getBox(x,y).clickedLines == 4) {
			//Remove points from player who got the point.
			ImageView img = (ImageView) mTable.findViewWithTag("sq" + x + y);
			img.setImageLevel(0);
			score[player]--;	
		}			
		getBox(x, y).clickedLines--;//Reduce number of clicked lines object.
	}

	/**
	 * Schedules one computer move on the Handler's thread. The game-over test runs when the move
	 * is scheduled, not when it runs: with a 3 by 3 board, scores 4 and 5 sum to 9 and end the
	 * game.
	 */
	protected void makeMove(boolean useDelay) {
		moveMade = false;
		Runnable r = new Runnable() {
			public void run() {

				if (playerRank <= 1) {
					Random myRandom = new Random();
					// nextInt(1) returns only 0, so the condition holds on every call and
					// takeSingleBox runs for any rank up to 1.
					int roll = myRandom.nextInt(1);
					if (roll == 0 || playerRank == 1) {
						takeSingleBox();
					}
					ArrayList<LINE> availableLines = getAllMoves();
					// If no box with three lines was taken, one undrawn line is picked at random.
					if (!moveMade) {
						makeRandomMove(availableLines);
					}
				} else {
					getChains(true);
					// Free lines are those that give no box its third line; while any exist, the
					// computer takes a ready box or plays a free line.
					ArrayList<LINE> availableFreeLines = getAvailableFreeMoves();
					if (availableFreeLines.size() > 0) {
						takeSingleBox();
						if (!moveMade) {
							makeRandomMove(availableFreeLines);
						}
					} else if (availableFreeLines.size() == 0) {
						// With no free lines left, long chains are split in chainsList before the
						// ordered strategies below inspect it.
						findBoxesWithOneClickedLine();
						if (chainsList.size() == 1 || playerRank <= 3) {
							takeSingleBox();
						}
						if (!moveMade) {
							takeForgottenSingleBoxes();
						}
						if (!moveMade) {
							takeBlockedDoubleBoxes();
						}
						if (!moveMade) {
							takeSingleBoxesFromLongChains();
						}
						if (!moveMade) {
							blockOrTake4BoxesCycle();
						}
						if (!moveMade) {
							blockOrTakeDoubleBox();
						}						
						if (!moveMade) {
							// Rank 3 and up gives the opponent the shortest chain; lower ranks
							// play any undrawn line at random.
							if (playerRank >= 3) {
								giveShortestChain();
							} else {
								ArrayList<LINE> availableLines = getAllMoves();
								if (!moveMade) {
									makeRandomMove(availableLines);
								}
							}
						}

					}
				}
				// Completing a box keeps player 1 on the move, so in "single" mode another move is
				// scheduled until the turn passes or the game ends.
				if ((player == 1) && (gameMode.equals("single"))) {
					makeMove(useDelay);
				}
			}
		};		
		if ( score[0] +  score[1] == m * n){
			activityGame.gameOver();
		} else if (useDelay) { 
			handler.postDelayed(r, delay);
		} else {
			handler.post(r);
		}
	}

	/**
	 * A one-box chain with three lines is a box ready to take; the first found is completed.
	 */
	private void takeForgottenSingleBoxes() {
		int chainsListSize = chainsList.size();		
		for (int i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> chain = chainsList.get(i);
			int chainSize = chain.size();
			if(chainSize == 1 && countChainClickedLines(chain) == 3) {
				BOX box = chain.get(0);
				takeBox(box.x, box.y);				
				moveMade = true;
				break;
			}
		}	
	}

	/**
	 * Two boxes with 3 lines each form a two-box chain of 6 lines; there is no break, so every
	 * such chain in the list gets a line in the same call.
	 */
	private void takeBlockedDoubleBoxes() {
		int chainsListSize = chainsList.size();		
		for (int i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> chain = chainsList.get(i);
			if(chain.size() == 2 && countChainClickedLines(chain) == 6) {
				BOX box = chain.get(0);
				takeBox(box.x, box.y);				
				moveMade = true;
			}
		}	
	}

	/**
	 * A chain of more than two boxes whose lines do not total 10 gives up its first three-line
	 * box.
	 */
	private void takeSingleBoxesFromLongChains() {
		int chainsListSize = chainsList.size();		
		for (int i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> chain = chainsList.get(i);
			int chainSize = chain.size();					
			if(chainSize > 2 && countChainClickedLines(chain) != 10) {
				for (int j = 0; j < chainSize; j++) {
					BOX box = chain.get(j);
					if(box.clickedLines == 3) {
						takeBox(box.x, box.y);
						moveMade = true;
						break;
					}
				}
				if(moveMade) {
					break;
				}
			}					
		}
	}	

	/**
	 * A chain is a group of unfinished boxes joined through undrawn shared lines. With
	 * clearChainList false, the chains already listed are kept and only the boxes outside them are
	 * grouped.
	 */
	private void getChains(boolean clearChainList) {	
		//fetches all chains available on the board
		if(clearChainList) {
			chainsList.clear();
		}

		int i, j;			
		int emptyBoxesCount = 0;
		// Counts the unfinished boxes not yet in a chain; k counts boxes placed, so the outer loop
		// stops once each is in some chain.
		for(i = 0; i < m; i++) {
			for(j = 0; j < n; j++) {
				BOX box = getBox(i, j);
				if(box.clickedLines < 4 && !inAnyChain(box, null)) {
					emptyBoxesCount++;
				}
			}
		}			
		int k = 0;
		while(k < emptyBoxesCount) {
			ArrayList<BOX> chain = new ArrayList<BOX>();                   
			boolean newBoxAdded = true;
			// Each sweep over the grid adds every box that touches the chain through an undrawn
			// line, and sweeps repeat until one adds nothing, so the chain is grown to its full
			// connected size.
			while(newBoxAdded) {				                    	
				newBoxAdded = false;
				for(i = 0; i < m; i++) {                        
					for(j = 0; j < n; j++) {			
						BOX box = getBox(i, j); 						
						if(box.clickedLines < 4 && !inAnyChain(box, chain)) { 
							// The first unplaced box in row-major order seeds the chain, so each
							// later box in a chain comes after its seed in that order.
							if(chain.size() == 0) {
								chain.add(box); 
								k++;
							} else if(tryToAddToCurrentChain(box, chain)) {
								chain.add(box);       								
								k++;
								newBoxAdded = true;     
							}
						}
					}
				}                    	                    	
			}
			if(chain.size() > 0) {						
				chainsList.add(chain);
			}

			// Rebuilds chainsList with the same chains in the same order.
			if(!clearChainList) {
				ArrayList<ArrayList<BOX>> chainsListBackup = new ArrayList<ArrayList<BOX>>(chainsList);
				chainsList.clear();
				int chainsListSize = chainsListBackup.size();
				for(i = 0; i < chainsListSize; i++) {
					chainsList.add(chainsListBackup.get(i));
				}
			}
		}		
	}	

	/**
	 * Splits every chain of more than four boxes at a box with exactly one drawn line, only inside
	 * chainsList; the trial lines are removed again, and the box counters are never touched.
	 */
	private void findBoxesWithOneClickedLine() {
		ArrayList<BOX> checkedBoxes = new ArrayList<BOX>();	
		boolean boxWithOneClickedLineExists = true;
		while(boxWithOneClickedLineExists) {
			boxWithOneClickedLineExists = false;
			int chainsListSize = chainsList.size();        	
			for(int i = 0; i < chainsListSize; i++) {
				ArrayList<BOX> chain = chainsList.get(i);
				int chainSize = chain.size();        		
				if(chainSize > 4) {       
					int j, lineX = -1, lineY = -1;
					String lineType = null, lookIn = null;
					for(j = 0; j < chainSize; j++) {
						BOX box = chain.get(j);
						// checkedBoxes stops the same box being chosen again, which is what lets
						// the outer while loop end.
						if(box.clickedLines == 1 && !boxInChain(box, checkedBoxes)) {			    					    		
							checkedBoxes.add(box);
							boxWithOneClickedLineExists = true;
							// line1 and line2 are the box's two edges that lie perpendicular to
							// the drawn one, and line3 is the edge opposite it; lookIn tells which
							// side of the drawn line the box lies on.
							if(isLineClicked(box.x, box.y, "he")) {
								lineX = box.x;
								lineY = box.y;
								lineType = "he";
								lookIn = "bottom";
							} else if(isLineClicked(box.x, box.y, "ve")) {
								lineX = box.x;
								lineY = box.y;
								lineType = "ve";
								lookIn = "right";
							} else if(isLineClicked(box.x + 1, box.y, "he")) {
								lineX = box.x + 1;
								lineY = box.y;
								lineType = "he";
								lookIn = "top";
							} else if(isLineClicked(box.x, box.y + 1, "ve")) {
								lineX = box.x;
								lineY = box.y + 1;
								lineType = "ve";
								lookIn = "left";
							}
							break;
						}
					} 	

					if(boxWithOneClickedLineExists) {
						ArrayList<LINE> clickedLinesArrayListBackup = new ArrayList<LINE>(clickedLinesArrayList);
						LINE line1 = null, line2 = null, line3 = null;
						if(lineType.equals("he")) { 
							if(lookIn.equals("bottom")) {
								line1 = new LINE(lineX, lineY, "ve", player);
								line2 = new LINE(lineX, lineY + 1, "ve", player);
								line3 = new LINE(lineX + 1, lineY, "he", player);	                        		
							} else if(lookIn.equals("top")) {
								line1 = new LINE(lineX - 1, lineY, "ve", player);
								line2 = new LINE(lineX - 1, lineY + 1, "ve", player);
								line3 = new LINE(lineX - 1, lineY, "he", player);	                        		
							}
						} else if(lineType.equals("ve")) {
							if(lookIn.equals("right")) {
								line1 = new LINE(lineX, lineY, "he", player);
								line2 = new LINE(lineX + 1, lineY, "he", player);
								line3 = new LINE(lineX, lineY + 1, "ve", player);	                        		
							} else if(lookIn.equals("left")) {
								line1 = new LINE(lineX, lineY - 1, "he", player);
								line2 = new LINE(lineX + 1, lineY - 1, "he", player);
								line3 = new LINE(lineX, lineY - 1, "ve", player);	                        		
							}
						}

						// Trial 0 adds the two perpendicular edges, trial 1 the opposite edge; the
						// trial whose pieces have the smaller shortest chain wins, and trial 0 is
						// kept on a tie.
						j = 0;
						int bestSplitIndex = 0;
                        int bestShortestChainSize = m * n;
                        while(j < 2) {
                        	ArrayList<ArrayList<BOX>> chainsListBackup = new ArrayList<ArrayList<BOX>>(chainsList);
							// The chain is taken out so that getChains(false) regroups only its
							// boxes under the trial lines while the other chains stay as they are.
							chainsList.remove(i);							

							// Try splitting the chain either with two lines or with one
							if(j == 0) {
								clickedLinesArrayList.add(line1);
								clickedLinesArrayList.add(line2);
							} else {
								clickedLinesArrayList.add(line3);
							}
							// Get chains based on that.
							getChains(false);
                            int minSize = getShortestChainSize(-1);
                            if(minSize < bestShortestChainSize) {
								bestShortestChainSize = minSize;
								bestSplitIndex = j;
							}

							// Copy back backup
                            chainsList = new ArrayList<ArrayList<BOX>>(chainsListBackup);
							clickedLinesArrayList = new ArrayList<LINE>(clickedLinesArrayListBackup);
							j++;
                        }
						// The winning split is applied for real to chainsList, then the lines are
						// restored; the loop breaks because the chain list has changed size and
						// indexes.
						chainsList.remove(i);
                        if(bestSplitIndex == 0) {
                            clickedLinesArrayList.add(line1);
                            clickedLinesArrayList.add(line2);
                        } else {
                            clickedLinesArrayList.add(line3);
                        }	                        
						getChains(false);
						clickedLinesArrayList = new ArrayList<LINE>(clickedLinesArrayListBackup);
						break;
					}
				}
			}
		}
	}

	/**
	 * Compares by coordinates, so a box matches even when the list holds a different BOX object
	 * for the same square.
	 */
	private boolean boxInChain(BOX box, ArrayList<BOX> chain) {
		int i, total = chain.size();
		for(i = 0; i < total; i++) {
			BOX tbox = chain.get(i);
			if(box.x == tbox.x && box.y == tbox.y) {
				return true;
			}
		}
		return false;
	}	

	/**
	 * A two-box chain with 5 lines means one box has 3 and one has 2. With exactly one such chain
	 * and a chain longer than 2 remaining, the parity of getChainsThatChangeMoveCount decides: odd
	 * takes the box, even blocks it.
	 */
	private void blockOrTakeDoubleBox() {
		// Decide whether to take or to block the double box.
		int possibleToTakeOrBlockChainsCount = getPossibleToTakeOrBlockChainsCount();
		// Counts 1-box chains with 2 lines and 2-box chains with 4 lines whose lines do not run
		// straight through; only the parity of this count is used below.
		int chainsThatChangeMoveCount = getChainsThatChangeMoveCount();
		int longestChainSize = getLongestChainSize(-1);
		int delta;
		if(possibleToTakeOrBlockChainsCount > 0) {
			if(longestChainSize > 2 && possibleToTakeOrBlockChainsCount == 1) {
				delta = chainsThatChangeMoveCount % 2;
				if(delta == 1) {
					takeDoubleBox();
				} else if(delta == 0) {
					blockDoubleBox();
				}	
			} else {
				// takeDoubleBox looks only at two-box chains, so when the count came only from a
				// four-box cycle no line is drawn and moveMade stays false.
				takeDoubleBox();
			}						
		}			
	}
	
	/**
	 * In a two-box chain with 5 lines, one box has 3 lines and the other 2; the box with 3 lines
	 * is completed.
	 */
	private void takeDoubleBox() {
		int chainsListSize = chainsList.size();		
		for (int i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> chain = chainsList.get(i);
			if(chain.size() != 2 || countChainClickedLines(chain) != 5) {
				continue;
			}
			if(chain.get(0).clickedLines == 3) {
				takeBox(chain.get(0).x, chain.get(0).y);
			} else {	  
				takeBox(chain.get(1).x, chain.get(1).y);
			}
			moveMade = true;
			break;
		}
	}	
	
	/**
	 * Leaves the two boxes for the opponent by drawing the outer line of the box with 2 lines.
	 * Both boxes then have 3 lines and share one open line, the case takeBlockedDoubleBoxes looks
	 * for.
	 */
	private void blockDoubleBox() {
		int chainsListSize = chainsList.size();		
		for (int i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> chain = chainsList.get(i);
			if(chain.size() != 2 || countChainClickedLines(chain) != 5) {
				continue;
			}
			BOX box1 = chain.get(0);
			BOX box2 = chain.get(1);		    		
			if(box1.clickedLines == 3) {
				// The three-line box's only missing edge is the one it shares with the other box,
				// since the chain joins them through it; that edge is excluded below so the pair
				// is not completed.
				int forbiddenX = -1, forbiddenY = -1;
				String type = "";
				if(!isLineClicked(box1.x, box1.y, "he")) {
					forbiddenX = box1.x;
					forbiddenY = box1.y;
					type = "he";
				} else if(!isLineClicked(box1.x, box1.y, "ve")) {
					forbiddenX = box1.x;
					forbiddenY = box1.y;
					type = "ve";
				} else if(!isLineClicked(box1.x + 1, box1.y, "he")) {
					forbiddenX = box1.x + 1;
					forbiddenY = box1.y;
					type = "he";
				} else if(!isLineClicked(box1.x, box1.y + 1, "ve")) {
					forbiddenX = box1.x;
					forbiddenY = box1.y + 1;
					type = "ve";
				}
				// The first undrawn edge of the other box in top, left, bottom, right order that
				// is not the shared edge is drawn.
				if(!isLineClicked(box2.x, box2.y, "he") && !(box2.x == forbiddenX && box2.y == forbiddenY && type.equals("he"))) {
					setHEdge(box2.x, box2.y);
				} else if(!isLineClicked(box2.x, box2.y, "ve") && !(box2.x == forbiddenX && box2.y == forbiddenY && type.equals("ve"))) {
					setVEdge(box2.x, box2.y);	    			
				} else if(!isLineClicked(box2.x + 1, box2.y, "he") && !(box2.x + 1 == forbiddenX && box2.y == forbiddenY && type.equals("he"))) {
					setHEdge(box2.x + 1, box2.y);
				} else if(!isLineClicked(box2.x, box2.y + 1, "ve") && !(box2.x == forbiddenX && box2.y + 1 == forbiddenY && type.equals("ve"))) {
					setVEdge(box2.x, box2.y + 1);	    			
				}
			} else if (box2.clickedLines == 3) { 
				int forbiddenX = -1, forbiddenY = -1;
				String type = "";
				if(!isLineClicked(box2.x, box2.y, "he")) {
					forbiddenX = box2.x;
					forbiddenY = box2.y;
					type = "he";
				} else if(!isLineClicked(box2.x, box2.y, "ve")) {
					forbiddenX = box2.x;
					forbiddenY = box2.y;
					type = "ve";
				} else if(!isLineClicked(box2.x + 1, box2.y, "he")) {
					forbiddenX = box2.x + 1;
					forbiddenY = box2.y;
					type = "he";
				} else if(!isLineClicked(box2.x, box2.y + 1, "ve")) {
					forbiddenX = box2.x;
					forbiddenY = box2.y + 1;
					type = "ve";
				}
				if(!isLineClicked(box1.x, box1.y, "he") && !(box1.x == forbiddenX && box1.y == forbiddenY && type.equals("he"))) {
					setHEdge(box1.x, box1.y);
				} else if(!isLineClicked(box1.x, box1.y, "ve") && !(box1.x == forbiddenX && box1.y == forbiddenY && type.equals("ve"))) {
					setVEdge(box1.x, box1.y);	    			
				} else if(!isLineClicked(box1.x + 1, box1.y, "he") && !(box1.x + 1 == forbiddenX && box1.y == forbiddenY && type.equals("he"))) {
					setHEdge(box1.x + 1, box1.y);
				} else if(!isLineClicked(box1.x, box1.y + 1, "ve") && !(box1.x == forbiddenX && box1.y + 1 == forbiddenY && type.equals("ve"))) {
					setVEdge(box1.x, box1.y + 1);	    			
				}	    		
			}
			moveMade = true;        		
			break;
		}
	}
	
	/**
	 * Collects every chain of the minimum size and plays inside one picked at random. If
	 * chainsList is empty, minSize is m * n, no chain matches and no line is drawn.
	 */
	private void giveShortestChain() {
		ArrayList<ArrayList<BOX>> shortestChainsList = new ArrayList<ArrayList<BOX>>();
		int minSize = getShortestChainSize(-1);		
		int i, total = chainsList.size();
		for(i = 0; i < total; i++) {
			if(chainsList.get(i).size() == minSize) {
				shortestChainsList.add(chainsList.get(i));
			}
		}
		if(shortestChainsList.size() > 0) {
			Random myRandom = new Random();
			int randomBoxIndex, randomChainIndex;
			randomChainIndex = myRandom.nextInt(shortestChainsList.size());
			// Within a two-box chain, box2 comes later in row-major order, so it lies right of or
			// below box1; its left or top edge is then the line the two boxes share.
			if(minSize == 2) {
				ArrayList<BOX> randomChain = shortestChainsList.get(randomChainIndex);
				BOX box1 = randomChain.get(0);
				BOX box2 = randomChain.get(1);

				if(box1.x == box2.x) {
					setVEdge(box2.x, box2.y);
				} else if (box1.y == box2.y) {
					setHEdge(box2.x, box2.y);
				}
			} else {
				// For any other size, a random box is picked and one of its undrawn edges is drawn
				// through makeRandomMove, which also applies the parity filter for rank 5 and up.
				randomBoxIndex = myRandom.nextInt(shortestChainsList.get(randomChainIndex).size());
				BOX randomBox = shortestChainsList.get(randomChainIndex).get(randomBoxIndex);
				ArrayList<LINE> availableLines = new ArrayList<LINE>();

				if(!isLineClicked(randomBox.x, randomBox.y, "he")) {
					availableLines.add(new LINE(randomBox.x, randomBox.y, "he", player));
				} if(!isLineClicked(randomBox.x, randomBox.y, "ve")) {
					availableLines.add(new LINE(randomBox.x, randomBox.y, "ve", player));
				} if(!isLineClicked(randomBox.x + 1, randomBox.y, "he")) {
					availableLines.add(new LINE(randomBox.x + 1, randomBox.y, "he", player));
				} if(!isLineClicked(randomBox.x, randomBox.y + 1, "ve")) {
					availableLines.add(new LINE(randomBox.x, randomBox.y + 1, "ve", player));
				}	
				
				makeRandomMove(availableLines);
			}     			        		
		}
	}
	
	/**
	 * Completes the first box with three lines in row-major order; the flag stops both loops once
	 * a line is drawn.
	 */
	private void takeSingleBox() {
		int i, j;
		for(i = 0; i < m; i++) {
			for(j = 0; j < n; j++) {
				if(getBox(i, j).clickedLines == 3) {
					takeBox(i, j);
					moveMade = true;
					break;
				}
			}
			if(moveMade) {
				break;
			}
		}
	}

	private void blockOrTake4BoxesCycle() {
		// Handles chains of four boxes with ten clicked lines in total: either blocks
		// the cycle by splitting it or takes a box from it.
		int chainsListSize = chainsList.size(), i;
		int possibleToTakeOrBlockChainsCount = getPossibleToTakeOrBlockChainsCount();
		int chainsThatChangeMoveCount = getChainsThatChangeMoveCount();
		for(i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> chain = chainsList.get(i);
			int j, chainSize = chain.size();
			if(chainSize == 4 && countChainClickedLines(chain) == 10) {
				// Longest chain other than this one; blocking is tried only if some other chain
				// has more than four boxes.
				int longestChainSize = getLongestChainSize(i);
				// A T of three 3-line boxes around a 1-line box has no 2-line pair to split, so its
				// boxes are taken.
				ArrayList<BOX> boxesWith2ClickedLines = new ArrayList<BOX>();
				for(j = 0; j < chainSize; j++) {
					BOX box = chain.get(j);
					if(box.clickedLines == 2) {
						boxesWith2ClickedLines.add(box);     									
					} 								        							
				}
				// Blocks only when this cycle is the single chain that can be taken or blocked, no
				// chain changes the move count, and exactly two boxes have 2 lines; the edge drawn
				// is box2's left edge if they share a row or its top edge if they share a column.
				if(possibleToTakeOrBlockChainsCount == 1 && chainsThatChangeMoveCount == 0 && longestChainSize > 4
						&& boxesWith2ClickedLines.size() == 2) {
					BOX box1 = boxesWith2ClickedLines.get(0);
					BOX box2 = boxesWith2ClickedLines.get(1);        						

					if(box1.x == box2.x) {
						setVEdge(box2.x, box2.y);
					} else if (box1.y == box2.y) {
						setHEdge(box2.x, box2.y);
					}
					moveMade = true;
					break;        						        					
				} else {	
					// Otherwise the first box with three lines is completed; a cycle without one
					// draws nothing, and the outer loop goes on to the next chain.
					for(j = 0; j < chainSize; j++) {
						BOX box = chain.get(j);
						if(box.clickedLines == 3) {							            							                              
							takeBox(box.x, box.y);
							moveMade = true;
							break;
						}
					}
				}				
			}
			if(moveMade) {
				break;
			}
		}		
	}

	/**
	 * index names a chain to skip; -1 skips none. With no chains the result stays at m * n.
	 */
	private int getShortestChainSize(int index) {
		int shortestChainSize = m * n, i, total = chainsList.size();
		for(i = 0; i < total; i++) {
			if(i != index) {
				ArrayList<BOX> chain = chainsList.get(i);
				int chainSize = chain.size();
				if(chainSize < shortestChainSize) {
					shortestChainSize = chainSize;
				}
			}
		}

		return shortestChainSize;
	}	

	/**
	 * index names a chain to skip; -1 skips none. With no chains the result is 0.
	 */
	private int getLongestChainSize(int index) {
		int longestChainSize = 0, i, total = chainsList.size();
		for(i = 0; i < total; i++) {
			if(i != index) {
				ArrayList<BOX> chain = chainsList.get(i);
				int chainSize = chain.size();
				if(chainSize > longestChainSize) {
					longestChainSize = chainSize;
				}
			}
		}
		return longestChainSize;
	}

	private int getPossibleToTakeOrBlockChainsCount() {
		// Counts double boxes with five clicked lines and four box cycles with ten clicked lines.
		int chainsListSize = chainsList.size(), i, possibleToTakeOrBlockChainsCount = 0;

		for(i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> chain = chainsList.get(i);
			int chainSize = chain.size();
			if(chainSize == 2 && countChainClickedLines(chain) == 5) {
				possibleToTakeOrBlockChainsCount++;
			} else if(chainSize == 4 && countChainClickedLines(chain) == 10) {
				possibleToTakeOrBlockChainsCount++;
			}
		}
		return possibleToTakeOrBlockChainsCount;
	}

	/**
	 * A single box counts only when its two lines meet at a corner: top and left counts, top and
	 * bottom does not. A two-box chain with 4 lines counts unless both boxes show the same
	 * straight pair of opposite lines.
	 */
	private int getChainsThatChangeMoveCount() {
		int chainsListSize = chainsList.size(), i, chainsThatChangeMoveCount = 0;

		for(i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> chain = chainsList.get(i);
			int chainSize = chain.size();
			if(chainSize == 1 && countChainClickedLines(chain) == 2) {
				BOX box = chain.get(0);
				if(!(box.isTopLineClicked() && box.isBottomLineClicked()) && !(box.isLeftLineClicked() && box.isRightLineClicked())) {							
					chainsThatChangeMoveCount++;
				}		            	    
			} else if(chainSize == 2 && countChainClickedLines(chain) == 4) {
				BOX box1 = chain.get(0);
				BOX box2 = chain.get(1);
				if(!((box1.isTopLineClicked() && box1.isBottomLineClicked()) && (box2.isTopLineClicked() && box2.isBottomLineClicked()))
						&& !((box1.isLeftLineClicked() && box1.isRightLineClicked()) && (box2.isLeftLineClicked() && box2.isRightLineClicked()))) {							
					chainsThatChangeMoveCount++;
				}
			}
		}	
		return chainsThatChangeMoveCount;
	}

	/**
	 * Sums the box counters, so the 5-line double box is 3 + 2; a line between two boxes of the
	 * chain is undrawn, so no line inside the chain is counted twice.
	 */
	private int countChainClickedLines(ArrayList<BOX> chain) {
		int clickedLines = 0;
		int chainSize = chain.size();				
		for(int j = 0; j < chainSize; j++) {
			BOX box = chain.get(j);
			clickedLines = clickedLines + box.clickedLines;				
		}
		return clickedLines;
	}

	/**
	 * Searches the given chain first when it is not null, then every chain already in chainsList.
	 */
	private boolean inAnyChain(BOX box, ArrayList<BOX> chain) {
		int i;
		if(chain != null) {
			int total = chain.size();
			for(i = 0; i < total; i++) {
				if(chain.get(i).x == box.x && chain.get(i).y == box.y) {
					return true;
				}
			}
		}
		int chainsListSize = chainsList.size();
		for(i = 0; i < chainsListSize; i++) {
			ArrayList<BOX> tchain = chainsList.get(i);
			int chainsSize = tchain.size();
			for(int j = 0; j < chainsSize; j++) {
				if(tchain.get(j).x == box.x && tchain.get(j).y == box.y) {
					return true;
				}
			}
		}		
		return false;
	}

	/**
	 * Accepts a box next to any box of the chain when the edge they share is undrawn: below uses
	 * the box's own top edge, above uses the chain box's top edge, left uses the chain box's left
	 * edge, right uses the box's own left edge.
	 */
	private boolean tryToAddToCurrentChain(BOX box, ArrayList<BOX> chain) {
		int x = box.x;
		int y = box.y;
		int i, total = chain.size();
		for(i = 0; i < total; i++) {
			int tx = chain.get(i).x;
			int ty = chain.get(i).y;
			if(x - tx == 1 && y == ty && !isLineClicked(x, y, "he")) {
				return true;
			} else if(x == tx && ty - y == 1 && !isLineClicked(tx, ty, "ve")) {
				return true;
			} else if(tx - x == 1 && y == ty && !isLineClicked(tx, ty, "he")) {
				return true;
			} else if(x == tx && y - ty == 1 && !isLineClicked(x, y, "ve")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the first undrawn edge in top, left, bottom, right order; callers pass a box with 3
	 * lines, so that edge completes it and the turn stays.
	 */
	private void takeBox(int i, int j) {
		if(!isLineClicked(i, j, "he")) {
			setHEdge(i, j);
		} else if(!isLineClicked(i, j, "ve")) {
			setVEdge(i, j);
		} else if(!isLineClicked(i + 1, j, "he")) {
			setHEdge(i + 1, j);
		} else if(!isLineClicked(i, j + 1, "ve")) {
			setVEdge(i, j + 1);
		}                            
	}
	
	/**
	 * Does nothing on an empty list. For rank 5 and up, it keeps the lines after which the count
	 * of chains longer than two has the wanted parity, and falls back to the full list when none
	 * do.
	 */
	private void makeRandomMove(ArrayList<LINE> availableLines) {
		ArrayList<LINE> bestAvailableLines = new ArrayList<LINE>();
		int total = availableLines.size(), i;
		if(total > 0) {
			if(playerRank >= 5) {
				int neededDelta = 0;
				// Example: with m = 5 and player 1, neededDelta is 1, so a line is kept only when
				// it leaves an odd number of long chains.
				if(m % 2 == 1 && player == 1 || m % 2 == 0 && player == 0) {
					neededDelta = 1;
				}
	        	for(i = 0; i < total; i++) {
	        		// The trial line goes only into the list, not the box counters, so only the
	        		// way boxes connect changes; getChains(true) overwrites chainsList for each
	        		// trial.
	        		ArrayList<LINE> clickedLinesArrayListBackup =  new ArrayList<LINE>(clickedLinesArrayList);	        		
	        		LINE line = availableLines.get(i);
	        		clickedLinesArrayList.add(new LINE(line.x, line.y, line.type, player));
	    			getChains(true);
	    			if(getLongChainsCount() % 2 == neededDelta) {
	    				bestAvailableLines.add(line);
	    				
	    			}
	    			clickedLinesArrayList = new ArrayList<LINE>(clickedLinesArrayListBackup);
	        	}
	        	if(bestAvailableLines.size() > 0) {
	        		availableLines = new ArrayList<LINE>(bestAvailableLines);
	        	}	
			}	

			Random myRandom = new Random();
			LINE randomLine = availableLines.get(myRandom.nextInt(availableLines.size()));
			if(randomLine.type.equals("he")) {
    			setHEdge(randomLine.x, randomLine.y);
    		} else {
    			setVEdge(randomLine.x, randomLine.y);
    		}			
		}
	}

	/**
	 * Long here means more than two boxes.
	 */
	private int getLongChainsCount() {
		int longChainsCount = 0;
		int chainsListSize = chainsList.size();
		for(int i = 0; i < chainsListSize; i++) {
			if(chainsList.get(i).size() > 2) {
				longChainsCount++;
			}
		}
		return longChainsCount;
	}	

	/**
	 * Horizontal rows run 0 to m and vertical columns 0 to n, giving (m + 1) * n + m * (n + 1)
	 * lines in all; a 3 by 3 board has 24.
	 */
	private ArrayList<LINE> getAllMoves() {
		ArrayList<LINE> availableLines = new ArrayList<LINE>();
		int i, j;
		for (i = 0; i <= m; i++) {
			for (j = 0; j < n; j++) {
				if (!isLineClicked(i, j, "he")) {
					availableLines.add(new LINE(i, j, "he", player));
				}
			}
		}

		for (i = 0; i < m; i++) {
			for (j = 0; j <= n; j++) {
				if (!isLineClicked(i, j, "ve")) {
					availableLines.add(new LINE(i, j, "ve", player));
				}
			}
		}
		return availableLines;
	}

	/**
	 * Border lines check only the one box they touch, inner lines both; a line qualifies when each
	 * of those boxes has fewer than 2 lines, so drawing it leaves no box with three.
	 */
	private ArrayList<LINE> getAvailableFreeMoves() {
		ArrayList<LINE> availableFreeLines = new ArrayList<LINE>();
		int i, j;

		for (i = 0; i <= m; i++) {
			for (j = 0; j < n; j++) {
				if (!isLineClicked(i, j, "he")) {
					if (i == 0 && getBox(i, j).clickedLines < 2) {
						availableFreeLines.add(new LINE(i, j, "he", player));
					} else if (i > 0 && i < m && getBox(i, j).clickedLines < 2
							&& getBox(i - 1, j).clickedLines < 2) {
						availableFreeLines.add(new LINE(i, j, "he", player));
					} else if (i == m && getBox(i - 1, j).clickedLines < 2) {
						availableFreeLines.add(new LINE(i, j, "he", player));
					}
				}

			}
		}

		for (i = 0; i < m; i++) {
			for (j = 0; j <= n; j++) {
				if (!isLineClicked(i, j, "ve")) {
					if (j == 0 && getBox(i, j).clickedLines < 2) {
						availableFreeLines.add(new LINE(i, j, "ve", player));
					} else if (j > 0 && j < n && getBox(i, j).clickedLines < 2
							&& getBox(i, j - 1).clickedLines < 2) {
						availableFreeLines.add(new LINE(i, j, "ve", player));
					} else if (j == n && getBox(i, j - 1).clickedLines < 2) {
						availableFreeLines.add(new LINE(i, j, "ve", player));
					}
				}
			}
		}
		return availableFreeLines;
	}

	/**
	 * One line can complete two boxes at once, scoring 2. squareLevel maps player 0 to square level 1 and
	 * player 1 to level 2.
	 */
	private boolean checkH(int x, int y) {
		//returns true if the turn will have to remain the same
		//sets the points to the necessary places holders, depending upon the suitability of turn-value
		boolean hit = false;
		ImageView img;
		// Checks the box above (x - 1, y) and the box below (x, y); both can reach 4 from the same
		// line.
		if(x > 0 && getBox(x - 1, y).clickedLines == 4) {
			img = (ImageView) mTable.findViewWithTag("sq" + (x - 1) + y);
			img.setImageLevel(squareLevel[player]);
			score[player]++;
			hit = true;
		} 
		if(x < m && getBox(x, y).clickedLines == 4) {
			img = (ImageView) mTable.findViewWithTag("sq" + x + y);
			img.setImageLevel(squareLevel[player]);
			score[player]++;
			hit = true;
		}
		updateScores();

		return hit;
	}

	private boolean checkV(int x, int y) {
		//returns true if the turn will have to remain the same
		//sets the points to the necessary places holders, depending upon the suitability of turn-value
		boolean hit = false;
		ImageView img;
		// Checks the box left (x, y - 1) and the box right (x, y), scoring each one that reaches
		// 4.
		if(y > 0 && getBox(x, y - 1).clickedLines == 4) {
			img = (ImageView) mTable.findViewWithTag("sq" + x + (y - 1));
			img.setImageLevel(squareLevel[player]);
			score[player]++;
			hit = true;
		} 
		if(y < n && getBox(x, y).clickedLines == 4) {
			img = (ImageView) mTable.findViewWithTag("sq" + x + y);
			img.setImageLevel(squareLevel[player]);
			score[player]++;
			hit = true;
		}
		updateScores();

		return hit;
	}

	private void updateScores() {
		leftScoreCount.setText(String.valueOf(score[0]));
		rightScoreCount.setText(String.valueOf(score[1]));
	}
	
	/**
	 * Does nothing until ActivityGame.layoutParamsSet is true. Places the frame over the current
	 * player's picture; only when the turn has changed does it slide in from the other picture
	 * over 100 ms.
	 */
	protected void moveFrame(boolean hit) {
		if(ActivityGame.layoutParamsSet) {
			TranslateAnimation trans;
			int marginLeft = 0, translateFromX = 0, translateToX = 0;
			RelativeLayout.LayoutParams lp;
			if(player == 0) {				
				marginLeft = ActivityGame.leftPictureX;
				translateFromX = ActivityGame.rightPictureX - ActivityGame.leftPictureX;
				translateToX = 0;			
			} else if(player == 1) {
				marginLeft = ActivityGame.rightPictureX;
				translateFromX = ActivityGame.leftPictureX - ActivityGame.rightPictureX;
				translateToX = 0;
			}
			lp = new RelativeLayout.LayoutParams(ActivityGame.movingFrameW, ActivityGame.movingFrameH);
			lp.setMargins(marginLeft, 0, 0, 0); 
			movingFrame.setLayoutParams(lp);
			if(!hit) {
				trans = new TranslateAnimation(translateFromX, translateToX, 0.0F, 0.0F);
				trans.setDuration(100);
				trans.setInterpolator(new AccelerateInterpolator(1.0F));
				movingFrame.startAnimation(trans);
			}
		}		
	}
}
