/*
 * Stand-in for the Cocos2d-x engine's native libraries (cocosdenshion, chipmunk, box2d, cocos2d)
 * and the game's own logic library (game_logic), which are not part of this project. Each is
 * built from this file under its own name so that the activity's System.loadLibrary calls load;
 * Java calls nothing in them.
 */
typedef int engine_stand_in;
