/*
 * Stand-in for the emulator core (libretro.so). The real engine and its renderer are not rebuilt:
 * this is a tiny deterministic console whose state is computed from its input alone, so two
 * phones in lockstep stay equal. It keeps a frame count, a hash of the loaded game, two players'
 * positions moved by the direction bits (16 up, 32 down, 64 left, 128 right) and a count of
 * action presses, and it plays a tone while an action button is held.
 */
#include <stdint.h>
#include <string.h>

#define RATE 44100
#define FPS 60
#define WIDTH 64
#define HEIGHT 48
#define SCALE 4
#define STATE_MAGIC 0x4E585331u /* NXS1 */
#define ACTIONS 0x0F03 /* A, B, C, X, Y, Z */

struct state {
	uint32_t magic, game, frame, presses;
	int32_t x[2], y[2];
	uint32_t held[2];
};

static struct state now;
static uint32_t game, feeding;
static int loaded;

void retro_begin(void) { feeding = 2166136261u; }

/* FNV-1a over the game's bytes, fed in pieces. */
void retro_feed(const unsigned char *data, long size)
{
	for (long i = 0; i < size; i++)
		feeding = (feeding ^ data[i]) * 16777619u;
}

void retro_reset(void)
{
	memset(&now, 0, sizeof now);
	now.magic = STATE_MAGIC;
	now.game = game;
	now.x[0] = WIDTH / 4 * SCALE; now.x[1] = WIDTH * 3 / 4 * SCALE;
	now.y[0] = now.y[1] = HEIGHT / 2 * SCALE;
}

void retro_commit(void) { game = feeding; loaded = 1; retro_reset(); }
void retro_unload(void) { loaded = 0; memset(&now, 0, sizeof now); }
int retro_loaded(void) { return loaded; }
int retro_rate(void) { return RATE; }
double retro_fps(void) { return FPS; }
int retro_state_size(void) { return sizeof now; }

static int32_t clamp(int32_t value, int32_t limit) { return value < 0 ? 0 : value > limit ? limit : value; }

/* Steps one frame and fills one frame of 16-bit stereo audio; returns the count of shorts. */
int retro_step(int player1, int player2, short *samples, int capacity)
{
	int input[2] = {player1 & 0xffff, player2 & 0xffff};
	int action = 0;
	for (int p = 0; p < 2; p++) {
		now.y[p] = clamp(now.y[p] + ((input[p] & 32) != 0) - ((input[p] & 16) != 0), (HEIGHT - 1) * SCALE);
		now.x[p] = clamp(now.x[p] + ((input[p] & 128) != 0) - ((input[p] & 64) != 0), (WIDTH - 1) * SCALE);
		uint32_t pressed = input[p] & ACTIONS;
		for (uint32_t bits = pressed & ~now.held[p]; bits; bits &= bits - 1)
			now.presses++;
		now.held[p] = pressed;
		action |= pressed;
	}
	int count = RATE / FPS * 2;
	if (count > capacity) count = capacity;
	for (int i = 0; i < count; i++) {
		/* A square wave of 441 Hz from the running sample index. */
		uint32_t index = now.frame * (RATE / FPS) + i / 2;
		samples[i] = action ? (index / 50 % 2 ? 6000 : -6000) : 0;
	}
	now.frame++;
	return count;
}

int retro_snapshot(unsigned char *out) { memcpy(out, &now, sizeof now); return sizeof now; }

/* Refuses bytes that are not a state of the loaded game. */
int retro_restore(const unsigned char *data, long size)
{
	struct state next;
	if (!loaded || size != sizeof next)
		return 0;
	memcpy(&next, data, sizeof next);
	if (next.magic != STATE_MAGIC || next.game != game)
		return 0;
	now = next;
	return 1;
}

uint32_t retro_checksum(void)
{
	uint32_t hash = 2166136261u;
	const unsigned char *bytes = (const unsigned char *) &now;
	for (unsigned i = 0; i < sizeof now; i++)
		hash = (hash ^ bytes[i]) * 16777619u;
	return hash;
}

/* Width, height, then ARGB pixels: a dark field, player 1 a red square, player 2 a blue one. */
int retro_preview(int32_t *out)
{
	out[0] = WIDTH; out[1] = HEIGHT;
	for (int i = 0; i < WIDTH * HEIGHT; i++)
		out[2 + i] = 0xFF101828;
	for (int p = 0; p < 2; p++) {
		int cx = now.x[p] / SCALE, cy = now.y[p] / SCALE;
		for (int y = cy - 2; y <= cy + 2; y++)
			for (int x = cx - 2; x <= cx + 2; x++)
				if (x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT)
					out[2 + y * WIDTH + x] = p ? 0xFF3B7BEF : 0xFFEF263B;
	}
	return 2 + WIDTH * HEIGHT;
}
